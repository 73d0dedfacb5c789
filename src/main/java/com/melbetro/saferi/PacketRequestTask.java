/*
 * Sends one request packet to the server over a new TCP socket and reads back one length-prefixed
 * response. The constructor prepares everything up front: it reads the transaction code, encrypts
 * the packet when config.eSendYn is "Y", and stores the bytes to send. doInBackground then stamps
 * a checksum, connects with retries, reads the response, and checks its checksum. It also decrypts
 * the response when needed and validates the header. Each stage first checks the shared canceled
 * flag. Results reach the UI thread through publishProgress, where onProgressUpdate closes the
 * optional progress dialog and hands receiveBuffer and errorMessage to the callback.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sends one request packet over a fresh socket and reads one response. The result code reaches the
 * callback through publishProgress and onProgressUpdate, not through onPostExecute. Codes: 0 OK,
 * -1 nothing to send, -2 connect, -3 to -6 receive, -7 checksum, -8 decrypt, -9 header, -99
 * canceled. A cancel returns without publishing, so the callback gets nothing.
 */
public class PacketRequestTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener
{
	/**
	 * Milliseconds to sleep at the start of doInBackground; it only has an effect if setDelay is
	 * called before execute.
	 */
	int delayMillis = 0;
	
	Dialog progressDialog = null;
	Context context;
	ResponseCallback callback;
	boolean showProgress, canceled = false, cancelable;
	/**
	 * Transaction code of the outgoing packet; it is used only in the start log line.
	 */
	short trCode = 0;
	/**
	 * Text handed to the callback with the result code: the failure reason, or "OK!" on success.
	 */
	String errorMessage = "";
	public Socket socket = null;
	DeviceInfo packetManager;
	/**
	 * sendBuffer holds the bytes actually written, which are possibly encrypted and only the first
	 * sendSize of them are valid. receiveBuffer holds the response given to the callback, with
	 * receiveSize valid bytes. cryptBuffer is scratch space for encrypt and decrypt.
	 */
	public byte[] sendBuffer = null, receiveBuffer = null, cryptBuffer = null;
	public int sendSize = 0, receiveSize = 0;
	ConfigStore config;
	
	/**
	 * Passed to AppUtils.getServerAddress to pick the server host.
	 */
	long minNo;
	
	/**
	 * The sendBuffer parameter is the caller's plain packet. The field of the same name receives
	 * the copy that will be sent, so the caller's array is only read here.
	 */
	PacketRequestTask(Context context, ResponseCallback callback, boolean showProgress, ConfigStore config, DeviceInfo packetManager, byte[] sendBuffer, long minNo, boolean cancelable) {
		super();
		
		this.context = context;
		this.callback = callback;
		this.showProgress = showProgress;
		this.config = config;
		this.packetManager = packetManager;
		this.minNo = minNo;
		this.cancelable = cancelable; 

		// Replaces the process-wide default uncaught exception handler, which affects every thread
		// and not just this task.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)context.getApplicationContext()).crashHandler);
		
		// get trcode
		if((sendBuffer[2] & 0x08) == 0x08) {
			// Bit 0x08 of byte 2 marks a text packet: TRCODE is taken from the key=value text
			// after the first five bytes. A value that is not a number makes parseShort throw from
			// the constructor.
			String trcode = new String(sendBuffer, 5, sendBuffer.length - 5);
			trcode = AppUtils.getFieldValue("TRCODE", trcode);
			
			trCode = Short.parseShort(trcode);
		} else {
			// Binary packets carry the transaction code as a big-endian short at offset 9.
			ByteBuffer buff = ByteBuffer.wrap(sendBuffer);
			trCode = buff.getShort(9);
		}
		
		// encrypting data
		if(this.config.eSendYn.equals("Y"))
		{
			// The encrypt output gets twice the input length as room. The field is still null at
			// this point, so a new array is always allocated.
			if(cryptBuffer == null || cryptBuffer.length < sendBuffer.length * 2)
				cryptBuffer = new byte[sendBuffer.length * 2];
			Arrays.fill(cryptBuffer, (byte)0);
			
			int cryptedSize = AppUtils.encrypt(
				sendBuffer, sendBuffer.length,
				cryptBuffer, packetManager.encKey);

			// A negative size from AppUtils.encrypt means failure.
			if(cryptedSize >= 0)
			{
				if(this.sendBuffer == null || this.sendBuffer.length < cryptedSize)
					this.sendBuffer = new byte[cryptedSize];
				Arrays.fill(this.sendBuffer, (byte)0);
				System.arraycopy(cryptBuffer, 0, this.sendBuffer, 0, cryptedSize);
				this.sendSize = cryptedSize;
			}
			// 암호화 실패
			else {
				// On failure sendSize stays 0, and the plain-copy branch below is skipped because
				// eSendYn is "Y", so doInBackground returns -1 with this message.
				errorMessage = "Failed to encrypt:" + AppUtils.lastError;
				log("데이터를 암호화 하지 못하였습니다:" + AppUtils.lastError);
			}
		}

		// not encrypted: send the plain packet
		if(this.sendSize == 0 && !this.config.eSendYn.equals("Y")) {
			if(this.sendBuffer == null || this.sendBuffer.length < sendBuffer.length)
				this.sendBuffer = new byte[sendBuffer.length];
			Arrays.fill(this.sendBuffer, (byte)0);
			System.arraycopy(sendBuffer, 0, this.sendBuffer, 0, sendBuffer.length);
			this.sendSize = sendBuffer.length;
		}
	}
	
	public void closeSocket()
	{
		// Only a connected socket is closed; the field is nulled either way, so a second call does
		// nothing.
		if(socket != null) {
			if(socket.isConnected())
				try {socket.close();} catch(Exception e) {}
		}
		socket = null;
	}

	public void requestCancel()
	{
		// The flag is what the stages of doInBackground and onProgressUpdate check; cancel(true)
		// also interrupts the worker thread.
		canceled = true;
		cancel(true);
	}
	
	public void setDelay(int millis)
	{
		this.delayMillis = millis;
	}
	
	public void log(String text)
	{
		((SaferiApplication)context.getApplicationContext()).writeLog("[COMMT]" + text);
	}
	
	@Override
	protected Integer doInBackground(String... args)
	{
		if(delayMillis > 0)
			try {Thread.sleep(delayMillis);} catch(Exception e) {}
		
		log(String.format("Started... TRCODE[%d],SNDPCKSIZE[%d]", trCode, sendSize));
		
		if(canceled) {
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}

		// 암호화 실패 시 전송하지 않음
		if(sendSize == 0 || sendBuffer == null) {
			// The -1 result comes from encryption failure or from an empty packet.
			log(errorMessage);
			publishProgress(-1);
			return -1; // 암호화 실패
		}

		// make checksum
		int checksum = AppUtils.checksum(sendBuffer, sendSize, 5);
		byte[] checksumBuffer = new byte[4];
		Arrays.fill(checksumBuffer, (byte)0);
		ByteBuffer bbChecksum = ByteBuffer.wrap(checksumBuffer);
		bbChecksum.putInt(checksum);
		sendBuffer[3] = checksumBuffer[2];
		sendBuffer[4] = checksumBuffer[3];
		
		if(canceled) {
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}

		// connecting to server
		int retry_i = 0;
		// Each try resolves the host again, connects, and writes the whole packet. With retryCount
		// 2, tries run at retry_i 0, 1 and 2, one second apart, and the third failure returns -2.
		// A cancel ends the loop early.
		while(!canceled)
		{
			try
			{
				String ip = "";
				int port = config.serverPort;
				
				// When the configured host equals this one fixed name it is used as is; otherwise
				// AppUtils.getServerAddress answers the host that the settings hold.
				if(config.serverIp.equals("staging.host.example")) {
					ip = config.serverIp;
				} else {
					ip = AppUtils.getServerAddress(minNo);
				}
				
				socket = new Socket();
				InetSocketAddress sockaddr = new InetSocketAddress(ip, port);
	            // The 35-second read timeout applies to every read below; the 10-second limit
	            // applies only to the connect.
	            socket.setSoTimeout(35000);
	            socket.setTcpNoDelay(true);
	            socket.connect(sockaddr, 10000);

	            OutputStream os = socket.getOutputStream();
	            os.write(sendBuffer, 0, sendSize);
			}
			catch(Exception e)
			{
				closeSocket();
				
				if(retry_i >= config.retryCount)
				{
					errorMessage = e.getMessage();
					log("연결실패[" + e.getMessage() + "], Retry[" + retry_i + "]");
					publishProgress(-2);
					
					return -2; // 연결 실패
				}

				try { Thread.sleep(1000); } catch(Exception ee) {};
				
				retry_i++;
				retry_i = (byte)retry_i;
				continue;
			}

			break;
		}
		
		if(canceled) {
			closeSocket();
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}

		
		// receive data from server
		int recvSize = 0, readSize = 0;
		byte[] recvBuffer = new byte[100];
		ByteBuffer buff = ByteBuffer.wrap(recvBuffer);
		try
		{
			Arrays.fill(recvBuffer, (byte)0);
			// Input Stream 설정
            InputStream is = socket.getInputStream();
            
            // The response starts with a 2-byte big-endian total length that includes the prefix
            // itself.
            recvSize= is.read(recvBuffer, 0, 2);
            // A length prefix split over two reads is completed with its second byte.
            if(recvSize == 1 && is.read(recvBuffer, 1, 1) == 1) recvSize = 2;
            if(recvSize != 2)
            {
            	errorMessage = "TotalSize Receive Fail(" + recvSize + ")";
            	log(errorMessage);
            	publishProgress(-3);

            	return -3; // TotalSize Receive error
            }
            // Masking with 0xFFFF keeps lengths above 32767 positive. For example, bytes 0x01 and
            // 0x2C give 300, leaving 298 bytes to read.
            readSize = buff.getShort(0) & 0xFFFF;
            
            // Lengths below 50 are rejected because the header checks later read shorts up to
            // offset 35.
            if(readSize < 50 || readSize > 102400)
            {
            	closeSocket();
            	errorMessage = "Incorrect Total Size(" + readSize + ")";
            	log(errorMessage);
            	publishProgress(-4);
            	
            	return -4; // TotalSize out of range
            }
            
            // make a receiving data buffer
            if(this.receiveBuffer == null || this.receiveBuffer.length < readSize)
            	this.receiveBuffer = new byte[readSize];
			Arrays.fill(this.receiveBuffer, (byte)0);
            
            // Total Size 저장(2 byte)
            this.receiveBuffer[0] = recvBuffer[0];
            this.receiveBuffer[1] = recvBuffer[1];
            this.receiveSize = readSize;
            
            // 이후 받아야 하는 바이트
            recvSize = readSize - 2;

            // The body is read in a loop because a single read may return fewer bytes. It stops
            // early only at end of stream (-1).
            readSize = 0;
            do
            {
                // 데이터의 시작 위치(2byte 이후)부터 남은 만큼 데이터를 읽음
            	int len = is.read(this.receiveBuffer, 2 + readSize, recvSize - readSize);
            	if(len == -1) break;
            	readSize += len;
            } while(readSize < recvSize);
            
            // A short body, where the stream ended before recvSize bytes, gives -5.
            if(readSize == recvSize)
            {
            	// 완료
            } else {
            	closeSocket();
            	
            	errorMessage = "Body Receive Fail(" + readSize + ")";
            	log(errorMessage);
            	publishProgress(-5);
            	
            	return -5; // Body Receive error
            }
            
            // The socket is closed as soon as the response is complete, before any parsing.
            closeSocket();
		} catch(Exception e) {
			closeSocket();
			errorMessage = "Failed to receive data[" + e.getMessage() + "]";
			log(errorMessage);
			publishProgress(-6);
			return -6; // 데이터 수신 실패
		}
		
		if(canceled) {
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}
		
		// checking wrong checksum
		buff = ByteBuffer.wrap(receiveBuffer);
		// The response checksum is verified only when bytes 3 and 4 are not both zero; a zero pair
		// skips the check.
		if(buff.getShort(3) != 0)
		{
			// The response is checked the same way it was stamped on send: over the received
			// bytes, comparing the low two bytes with bytes 3 and 4.
			checksum = AppUtils.checksum(receiveBuffer, receiveSize, 5);
			Arrays.fill(checksumBuffer, (byte)0);
			bbChecksum = ByteBuffer.wrap(checksumBuffer);
			bbChecksum.putInt(checksum);
			if(receiveBuffer[3] != checksumBuffer[2] || receiveBuffer[4] != checksumBuffer[3])
			{
				errorMessage = 
					"Wrong Checksum("
					+ "Calc:" + checksumBuffer[2] + "," + checksumBuffer[3]
					+ " Recv:" + receiveBuffer[3] + "," + receiveBuffer[4]
					+ "):" + AppUtils.lastError;
				log(errorMessage);
				publishProgress(-7);
				
				return -7; // 체크섬 오류
			}
		}

		if(canceled) {
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}
		
		// is encoded?
		if((receiveBuffer[2] & 0x01) == 0x01) {
			// Bit 0x01 of byte 2 marks an encrypted response. The decrypted packet replaces
			// receiveBuffer and receiveSize.
			if(cryptBuffer == null || cryptBuffer.length < receiveSize)
				cryptBuffer = new byte[receiveSize];
			Arrays.fill(cryptBuffer, (byte)0);
			
			// 암호화된 데이터를 복호화
			int cryptSize = AppUtils.decrypt(this.receiveBuffer, receiveSize, cryptBuffer, packetManager.encKey);
			
			if(cryptSize >= 0) {
				// Header + Data
				if(this.receiveBuffer == null || this.receiveBuffer.length < cryptSize)
					this.receiveBuffer = new byte[cryptSize];
				Arrays.fill(this.receiveBuffer, (byte)0);
				System.arraycopy(cryptBuffer, 0, this.receiveBuffer, 0, cryptSize);
				this.receiveSize = cryptSize;
				
				// The checksum is recomputed over the decrypted bytes, here with 9 as the third
				// argument. It is written into bytes 3 and 4, so the buffer handed to the callback
				// carries a checksum matching its content.
				checksum = AppUtils.checksum(receiveBuffer, cryptSize, 9);
				Arrays.fill(checksumBuffer, (byte)0);
				bbChecksum = ByteBuffer.wrap(checksumBuffer);
				bbChecksum.putInt(checksum);
				receiveBuffer[3] = checksumBuffer[2];
				receiveBuffer[4] = checksumBuffer[3];
			} else {
				// 복호화 실패
				errorMessage = "Failed to decrypt:" + AppUtils.lastError;
				log(errorMessage);
				publishProgress(-8);
				return -8; // 복호화 실패
			}
		}

		if(canceled) {
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}

		// checking the header of the received packet
		if((receiveBuffer[2] & 0x08) != 0x08) {
			// Non-Ascii => Binary
			buff = ByteBuffer.wrap(receiveBuffer);
			// Binary responses must have non-zero shorts at offsets 9 and 34. Text responses must
			// contain both "TRCODE=" and "MINNO=".
			if(buff.getShort(9) != 0 && buff.getShort(34) != 0) {
				// OK
			} else {
				// No OK
				errorMessage = "Wrong Packet Header";
				log(errorMessage);
				publishProgress(-9);
				
				return -9; // 중요한 헤더정보가 없음
			}
		} else {
			// Ascii
			String text = new String(receiveBuffer, 5, receiveSize - 5);
			if(text.indexOf("TRCODE=") != -1 && text.indexOf("MINNO=") != -1) {
				// OK
			} else {
				// No OK
				errorMessage = "Wrong Packet Header";
				log(errorMessage);
				publishProgress(-9);
				
				return -9; // 중요한 헤더정보가 없음				
			}
		}
		
		if(canceled) {
			errorMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99; // 사용자에서 중지 요청
		}
		
		// Success publishes 0 to the callback, while the task's own return value is 1.
		// onPostExecute ignores the return value.
		errorMessage = "OK!";
		publishProgress(0);

		return 1; // OK
	}

	@Override
	protected void onPostExecute(Integer retcode)
	{
		// This runs on the UI thread after every non-cancelled finish and closes any socket left
		// open by an early return.
		closeSocket();
	}
	
	@Override
	protected void onProgressUpdate(Integer... retcode)
	{
		// With showProgress the context is cast to Activity, so it must be one. The dialog is
		// closed before the callback runs so the callback can show its own UI.
		if(showProgress && context != null && ((!((Activity)context).isFinishing())) && progressDialog != null && progressDialog.isShowing())
		{
			try
			{
				progressDialog.cancel();
			}
			catch(Exception e) {}
		}

		// A cancel through requestCancel suppresses the callback even when a result was already
		// published.
		if(!canceled) {
			if(callback != null) {
				if(!showProgress) {
					callback.onResponse(retcode[0], this.receiveBuffer, errorMessage);
				}
				else if(context != null && !((Activity)context).isFinishing())
				{
					callback.onResponse(retcode[0], this.receiveBuffer, errorMessage);
				}
				else {
					log("onProgressUpdate() : Context가 null 이거나 종료됨..");
				}
			}
		} else {
			log("onProgressUpdate() : 사용자가 취소함(back button pressed)");			
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		log("onCancel() called..");
		// Unlike requestCancel, this cancels the task but leaves canceled false.
		this.cancel(true);
	}
	
	@Override
	protected void onPreExecute()
	{
		// A task cancelled before execute shows no dialog.
		if(canceled) {
			log("onPreExecute() : 사용자가 취소함(back button pressed)");
			return;
		}
		
		if(!showProgress) return;

		if(context != null && (!((Activity)context).isFinishing()))
		{
			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);

			progressDialog = new Dialog(context, R.style.NewDialog);
			progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The dialog can be dismissed by the back key only when the cancelable argument was
			// true. The dialog's cancel then routes through requestCancel, so the callback is
			// skipped.
			progressDialog.setCancelable(false);
			if(cancelable)
				progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								requestCancel();
							}
						});
			progressDialog.show();
		}
	}
}
