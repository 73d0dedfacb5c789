package com.melbetro.saferi;

import android.os.Handler;
import android.os.Message;

import app.device.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Push client thread: sends a login packet (TR 125), then reads length-prefixed packets until an
 * error or stop, answers TR 9100 pushes, and posts events to the handler.
 */
public class PushThread extends Thread {
	
    
    /**
     * Set only by disconnect(); when true, run() skips the reconnect event in its finally block.
     */
    private volatile boolean bStop			= false;
	
	public Handler	handler         		= null;		// Main Thread로 메시지를 전달하기 위함
	public Message message     			= null;		// Main Thread로 전달할 메시지
	public ReportService service			= null;		// 상위 서비스 객체
	public ConfigStore config				= null;		// 설정 객체
	public DeviceInfo packetSender	    = null;		// 메시지 전송용 객체
	public String deviceId                 = "";		// 로그인 시 전송하는 식별번호
    public Socket socket                   = null;		// 소켓객체
    public InputStream input               = null;		// Socket Input
    public OutputStream output             = null;		// Socket Output
    public int recvCount                   = 0;		// 수신한 Response 카운트
    public int sessionId                   = 0;		// 푸시 세션키
    public byte connectedFlag              = 0;		// 소켓접속 유무
    public byte []sendBuffer               = null;		// 전송용 Byte버퍼
    public byte []recvBuffer               = null;		// 수신용 Byte버퍼
    public byte []cryptBuffer            = null;		// 암호화/복호화 결과를 담을 버퍼
	public byte []pushBuffer               = null;		// Main Thread로 전달할 데이터 담을 버퍼
    public int sendSize                    = 0;		// 전송용 바이트 버퍼 Size 	
    public int recvSize                    = 0;		// 수신용 바이트 버퍼 Size
	public long startTime					= 0;		// 시작시간
	public long listenStartTime			= 0;		// 청취 시작시각
	
    public  PushThread(ReportService service, String deviceId)
    {
		this.service			= service;
		this.config				= service.config;
		this.packetSender      		= service.packetSender;
		this.handler			= service.handler;
		this.deviceId           = deviceId;
		this.message    		= this.handler.obtainMessage();
		// A Socket can be connected only once, so each reconnect needs a new PushThread instance.
		this.socket				= new Socket();
    }
    
    
    /*
     * 전송하고자 하는 request를 Header와 함께 서버에 전송한다.
     */
    public void sendBytes(byte[] packet)
    {
    	// The buffer only grows. Zero-filling keeps bytes from an earlier, longer packet out of
    	// the new one.
    	if( this.sendBuffer == null || this.sendBuffer.length < packet.length )
    		this.sendBuffer	= new byte[packet.length];
    	Arrays.fill(this.sendBuffer, (byte)0);
    	System.arraycopy(packet, 0, this.sendBuffer,0 , packet.length);
    	
    	this.sendSize	= (short)packet.length;
    	this.sendPacket();
    }
    
    
    
    /*
     * Request - 가입자 SUBMIT 데이터를 전송하기 위한 필드를 생성한다.
     */
    public void sendLogin()
    {
    	// The body is deviceId, zero padding to 21 bytes, then 3 zero bytes. This fills 24 bytes
    	// only when deviceId is at most 20 bytes.
    	sendSize			= 74;		// 헤더(50) + 본문(24)
		if( this.sendBuffer == null || this.sendBuffer.length < sendSize )
    		this.sendBuffer	= new byte[sendSize];
		
		Arrays.fill(this.sendBuffer, (byte) 0);
		
		ByteBuffer sendBuf	= ByteBuffer.wrap(sendBuffer);
        sendBuf.position(50);	// 헤더 다음부터 본문 설정
        sendBuf.put(this.deviceId.getBytes());
        int i = 0;
        // The do-while writes (20 - length + 1) zeros. For example, an 11-byte id gets 10 zeros:
        // 11 + 10 + 3 = 24.
        do {
        	sendBuf.put((byte)0x00);
        } while( i++ < (20-this.deviceId.getBytes().length) );
        sendBuf.put((byte)0x00);
        sendBuf.put((byte)0x00);
        sendBuf.put((byte)0x00);        
        
        // 컬럼이 정해진 값은 헤더와 같이 전송
        this.packetSender.writeHeader(config,this.sendBuffer,(short)sendSize,(short)125,(byte)0x00);        
    }
    
    
    
    /*
     * Push-Response - 푸시 정보 전달을 위한 필드를 생성한다.
     */
    public void sendPushResponse(byte pushType, long pushSid, String msgContent)
    {
    	byte []msgBytes		= msgContent.getBytes();
    	short tailSize		= (short)msgBytes.length;
    	// 60 = 50 header + 1 type + 8 SID + 1 length. For example, a 5-byte message gives sendSize
    	// 65.
    	sendSize			= (short)(60 + tailSize);	// 헤더(50) + 타입(1) + SID(8) + 길이(1) + 메시지
    	if( this.sendBuffer == null || this.sendBuffer.length < sendSize )
    		this.sendBuffer	= new byte[sendSize];
    	Arrays.fill(this.sendBuffer, (byte)0);
    	
    	ByteBuffer sendBuf	= ByteBuffer.wrap(this.sendBuffer);
    	sendBuf.position(50);
    	sendBuf.put(pushType);
    	sendBuf.putLong(pushSid);
    	// The length field is one byte. The receive side reads it unsigned, as 0..255.
    	sendBuf.put((byte)tailSize);
    	if( tailSize > 0 )
    		sendBuf.put(msgBytes);
    	
    	// 컬럼이 정해진 값은 헤더와 같이 전송
    	this.packetSender.writeHeader(config,this.sendBuffer,(short)sendSize,(short)9100,(byte)0x00);
    }
    
    /*
     * 전송용 Request 데이터를 서버에 전송한다.
     */
    public int sendPacket()
    { 	
    	// TR code is big-endian in bytes 9-10. The mask drops sign extension of byte 10: bytes
    	// 0x23,0x8C give 9100, not a negative value.
    	short trCode		= (short)( ((short)(0xFF00 & (short)(this.sendBuffer[9]<<8)) ) 
    					  | (short)(0x00FF & (short)(this.sendBuffer[10])) ) ;
    	// The flag must be set before encryption and checksum, so both cover the final header
    	// byte.
    	this.sendBuffer[2] 	|= 0x02;	// CRC-CHECK설정
    	
    	////////////////////////////////////////////////////////////////////////////////
        // 서버에 데이터를 전송한다.
        // 설정에 따라 전송 전에 암호화를 수행한다.
        ////////////////////////////////////////////////////////////////////////////////
    	if( this.config.eSendYn.equals("Y") )				// 암호화 Y
    	{	    			
    		// Encrypted output can be longer than the input, so the scratch buffer is twice
    		// sendSize.
    		if( this.cryptBuffer == null || this.cryptBuffer.length < sendSize*2 )	// 암호화 결과를 담을 버퍼 설정
    			this.cryptBuffer	= new byte[sendSize*2];
    		
    		Arrays.fill(this.cryptBuffer, (byte) 0);
    		int valEnc	= AppUtils.encrypt(sendBuffer, sendSize, this.cryptBuffer, this.packetSender.encKey);
    		
    		// If encryption fails, a log line is written and nothing is sent; the caller sees -1.
    		if( valEnc < 0 ) 
    		{	
    			log("데이터를 암호화 하지 못하였습니다:"+AppUtils.lastError);
    			return -1;
    		} else
    		{
    			if( this.sendBuffer == null || this.sendBuffer.length < valEnc )
    				this.sendBuffer	= new byte[valEnc];
    			Arrays.fill(this.sendBuffer,(byte) 0);
    			System.arraycopy(this.cryptBuffer, 0, this.sendBuffer, 0, valEnc);
    			sendSize	= valEnc;
    		}	    		
    	}
    	    	    	
    	////////////////////////////////////////////////////////////////////////////////
        // 데이터를 전송하기 전에 Checksum을 계산하여
    	// 4Byte 값 중 2,3번째 Byte를 sendBuffer[3], sendBuffer[4]에 설정한다.
        ////////////////////////////////////////////////////////////////////////////////   	    	   
    	{
    		int valChecksum	= 0;
    		// The checksum runs after encryption, over the bytes actually sent; the receive side
    		// checks it the same way before decrypting.
    		valChecksum		= AppUtils.checksum(sendBuffer, sendSize, 5);
			byte []valBytes = new byte[4];
			Arrays.fill(valBytes, (byte)0);					// 값 초기화
			ByteBuffer valBuf	= ByteBuffer.wrap(valBytes);// byte Wrapping
			valBuf.putInt(valChecksum);
			// 4Byte의 2,3번째 값이사용됨. Check! --> 4->3, 5->4번째 byte가 설정 
			this.sendBuffer[3] = valBytes[2];
	    	this.sendBuffer[4] = valBytes[3]; 
    	}
    	
    	// trCode is read before encryption, so these routine login and push-response packets are
    	// not logged.
    	if( trCode != 125 && trCode != 9100 )
						log("Started... TRCODE["+trCode+"],SNDPCKSIZE["+sendSize+"]");
																			
        try {
        	// output is set only after connect in run(), so this must not run earlier. It returns
        	// -1 on a write failure, otherwise 0.
        	this.output.write(this.sendBuffer,0,sendSize);
        	this.output.flush();
        } catch(Exception e)
        {
        	log(e.getLocalizedMessage());
        	return -1;
        }
        return 0;
    }
    
    public void log(String msg)
    {
    	((SaferiApplication)service.getApplicationContext()).writeLog("[PUSHT]"+msg);
    }
    
    public void disconnect()
    {
    	// bStop must be set before the socket closes, so the finally block in run() does not post
    	// a reconnect event.
    	this.bStop	= true;
    	try {
			// Shutting down and closing the socket ends the blocking read in run(); no read
			// timeout is set.
			this.socket.shutdownOutput();
		} catch (IOException e2) {}
    	
    	try {
			this.socket.shutdownInput();
		} catch (IOException e1) {}
    	
    	try {
    		this.socket.close();
    	} catch(IOException e) {}
    	
        boolean retry   = true;
        // join() waits until run() ends and ignores interrupts. Calling this from the push thread
        // itself would wait forever.
        while(retry)
        {
        	try
        	{
        		this.join();
        		retry	= false;
        	} catch(InterruptedException e)
        	{
        	}
        }
    }

    
    public void postMessage(int event, int data, Object obj)
	{
		// A new Message is used each time because a Message that has already been sent cannot be
		// sent again.
		this.message	= this.handler.obtainMessage();	
		// what is always 20. arg1 carries the event (0 connected, 1 keepalive, 2/3 listener
		// start/stop, 4 text, 5 raw packet, 8 reconnect, 99 delay); arg2 and obj carry the data.
		this.message.what 	= 20;
		this.message.arg1   = event;
		this.message.arg2   = data;
		this.message.obj    = obj;
		this.handler.sendMessage(this.message);
	}
    
    @Override
    public void run()
    {
    	// Counts live push threads; it is decremented on normal exit of run().
    	service.pushThreadCount++;
    	
    	startTime	= System.currentTimeMillis();
    	
    	int retVal	= -1;

    	// The login packet is only built here. It is sent after the streams exist.
    	this.sendLogin();										// 가입자 정보 패킷을 만들고
    	
    	byte []bytes			= null;
    	byte []checksumBytes	= new byte[4];
    	ByteBuffer headBuffer	= null;
  
    	SimpleDateFormat hhmmss	= new SimpleDateFormat("HHmmss");

    	try
    	{
    		String ip   		= this.config.serverIp;
            int port            = this.config.serverPort;

            if( this.config.serverIp.equals("staging.host.example") )
            	ip				= this.config.serverIp;
            else
            	ip				= AppUtils.getServerAddress(this.config.minNo);

            this.socket.setTcpNoDelay(true);
        	// The connect timeout is 20 s. Reads below have no timeout.
        	this.socket.connect(new InetSocketAddress(ip, port),20000);
            this.input                  = this.socket.getInputStream();
            this.output                 = this.socket.getOutputStream();

            retVal	= this.sendPacket();
    		
    		if( retVal < 0 )
    		{
    			log("SendPacket Failed");
    			throw new Exception("Socket Send Failed!");
    		}
     		
    		// Scratch buffer for the 2-byte length prefix only.
    		bytes			= new byte[100];
    		headBuffer		= ByteBuffer.wrap(bytes);
            
            // 오류가 발생하면 수신을 중단하고 재접속을 요청한다.
            recvLoop:
            while( true ) {
            	// alive is checked only between packets, not during a blocked read.
            	if( this.service.alive == false ) break;
            	
            	try
            	{
            		String errText   = "";
            		// Every packet waits 1 s before its read; data queues in the socket meanwhile.
            		Thread.sleep(1000);
            		
            		Arrays.fill(bytes,(byte)0x00);
            		// A prefix split over two reads is completed; EOF (-1) before both bytes
            		// ends the loop, through the else branch.
            		int head			= this.input.read(bytes,0,2);
            		if( head == 1 && this.input.read(bytes,1,1) == 1 ) head = 2;
            		if( head == 2 ) 
            		{
            			// Unsigned big-endian total length, including these 2 bytes. For example,
            			// 0x00,0x4A gives 74. Below 50 there is no room for the header.
            			int totalSize	= 0x0000FFFF & headBuffer.getShort(0);   // 데이터 전체 크기 백업
            			if( totalSize < 50 || totalSize > 102400 )
            			{	
            				log("[SFD:"+this.sessionId+"]ERR! TotalSize is wrong!:"+totalSize);
            				break;
            			}
            			
            			////////////////////////////////////////////////////////
            			// 수신용 바이트 버퍼를 초기화 한다.
            			// totalSize만큼 버퍼가 할당되면서 앞 부분은 그대로 복사
            			////////////////////////////////////////////////////////
            			if( this.recvBuffer == null || this.recvBuffer.length < totalSize )
            				this.recvBuffer	= new byte[totalSize];
            			
            			Arrays.fill(this.recvBuffer,(byte) 0);
            			this.recvBuffer[0]	= bytes[0];
            			this.recvBuffer[1]	= bytes[1];
            			this.recvSize		= totalSize;
            			
            			totalSize		-= 2;		// 나머지 데이터만 읽기 위해서 SIZE차감
            			
            			int received	= 0;
            			retVal			= -1;
        				do
        				{
        					// Reads until the body is complete or EOF. read() may return fewer
        					// bytes than asked for.
        					if( (retVal = this.input.read(this.recvBuffer,2+received,totalSize-received)) == -1 ) break;
        					received	+= retVal;
        				}
        				while( received < totalSize );
        				
        				// A short body means the stream closed mid-packet. Leaving the loop leads
        				// to the reconnect event in finally.
        				if( received != totalSize )
        				{	log("[SFD:"+this.sessionId+"]ERR! Recv body fail!!:"+(totalSize)+" 중 "+received+"수신!");
        					break;
        				} else
        				{
        					this.recvCount++;
        					ByteBuffer qBody	= ByteBuffer.wrap(this.recvBuffer);
    						// Zero in bytes 3-4 means the sender skipped the checksum. The check
    						// uses the same low-two-byte rule as sendPacket.
    						if( qBody.getShort(3) != 0 )			// Checksum 필드가 설정된 경우
    						{
    							//------------------------------------------------------------------------
    				    		// 전송시 사용한 바이트 버퍼 사용
    							//------------------------------------------------------------------------
    				    		int valChecksum	= AppUtils.checksum(recvBuffer, recvSize, 5);
	    		    			Arrays.fill(checksumBytes, (byte)0);
	    		    			ByteBuffer.wrap(checksumBytes).putInt(valChecksum);
	    		    			if( this.recvBuffer[3] != checksumBytes[2] || this.recvBuffer[4] != checksumBytes[3] ) 
	    		    			{
			    		    		errText	= "[SFD:"+this.sessionId+"]ERR! CheckSum wrong... 계산"
			    		    					+"["+checksumBytes[2]+","+checksumBytes[3]+"],"
			    		    					+" 수신["+this.recvBuffer[3]+","+this.recvBuffer[4]+"]";
			    		    		log(errText);    		    				    		    		
			    		    		break;
	    		    			}
    						}	    			
    				    		
    						byte plHeader	= qBody.get(2);
    						// Bit 0x01 of byte 2 marks an encrypted payload.
    						if( (plHeader & 0x01) == 1 )	// 복호화 비트가 설정되었으면 복호화를 수행한다. 
    						{
    							//-----------------------------------------------------------
    							// 전송 시 사용하기 위해 생성한 바이트 버퍼를 사용한다.
    		    				//-----------------------------------------------------------
    							if( this.cryptBuffer == null || this.cryptBuffer.length < recvSize )
    								this.cryptBuffer	= new byte[recvSize];
    							
    							Arrays.fill(this.cryptBuffer, (byte) 0);
    							int dataLen	= AppUtils.decrypt(this.recvBuffer, this.recvSize, this.cryptBuffer,this.packetSender.encKey);    						
    							if( dataLen < 0 )
    							{
    								errText	= "[SFD:"+this.sessionId+"]ERR! Decrypt fail!!:"+dataLen;
    								log(errText);
    								break;
    							} else
    							{
    								// After decryption, all offsets below refer to the plaintext
    								// in recvBuffer, and recvSize becomes its length.
    								if( this.recvBuffer == null || this.recvBuffer.length < dataLen )
    									this.recvBuffer = new byte[dataLen];	

    								Arrays.fill(this.recvBuffer, (byte)0);
    								System.arraycopy(this.cryptBuffer, 0, this.recvBuffer, 0, dataLen);
    								this.recvSize   = dataLen;
    							}
    						}	    								
    							
    						////////////////////////////////////////////////////////////////////////////////////////////
    				    	// TRCODE에 따라 수신한 데이터를 처리한다.
    						////////////////////////////////////////////////////////////////////////////////////////////
							qBody	= ByteBuffer.wrap(this.recvBuffer);
    						short trCode	= qBody.getShort(9);    // 해당 조건에 맞지 않는 데이터가 들어올 경우 에러...
    						if( trCode == 0 )
    						{
    							errText	= "[SFD:"+sessionId+"]ERR! Unknown Trcode...!";
    							log(errText);
    							break;
    						}
    						else
    						{	
    		    				// The SID is used as seconds since the epoch when formatted for
    		    				// the log.
    		    				int sid	                    = qBody.getInt(5);
    		    				trCode	                    = qBody.getShort(9);
    							// Byte 49 is the last byte of the 50-byte header.
    							byte resultType	            = qBody.get(49); // 결과 타입 추출
    							switch( trCode )
    							{
    								case 125:		// 최초 접속시 수신하는 TRCODE				
    									if( resultType == 0x45 || resultType == 0x49 )	// 에러/알림 메시지 수신 시 재접속
    									{
    										short msgLen	= qBody.getShort(52);
    										String noticeMsg	= new String(this.recvBuffer, 54, msgLen).trim();
    										if( resultType == 0x45 )
    											log("[SFD:"+this.sessionId+"]ERR! Receive ErrMsg...!:"+noticeMsg);
    										else
    											log("[SFD:"+this.sessionId+"]ERR! Receive NotiMsg...!:"+noticeMsg);
    										// The labeled break leaves the receive loop, not just
    										// the switch, so the connection ends and a reconnect
    										// event follows.
    										break recvLoop;
    									} else
    									{
	    									this.connectedFlag          = 1;    // 소켓 접속 유무
	    									// sessionId only tags log lines and the listener-start
	    									// event.
	    									this.sessionId              = qBody.getInt(50);
	    									this.postMessage(0, 0, "Push Connected...");
	    									log("Push("+this.sessionId+") Connected["+(System.currentTimeMillis()-startTime)/1000+"secs]..Successfuly!..SndBuffSize("+this.socket.getSendBufferSize()+"), RcvBuffSize("+this.socket.getReceiveBufferSize()+")");
    									}
    								break;
    								
    								case 9100:
    									{
	    									// The layout mirrors sendPushResponse: type(1),
	    									// SID(8), length(1), text. The reply echoes all three.
	    									int offset	= 50;
	    									byte pushType	= qBody.get(offset++);
	    									long pushSid	= qBody.getLong(offset); offset += 8;
	    									
	    									// Unsigned, so lengths 128..255 stay positive.
	    									int msgSize	= AppUtils.toUnsigned(qBody.get(offset));		// 메시지 사이즈		    									
	    									String message	= ""; 
	    									if( msgSize > 0 ) 
	    									{
	    										message = new String(this.recvBuffer, offset+1, msgSize);
	    										message = message.trim();	    									
	    									}
	    									
	    									if( pushType != 3 )	// 청취종료 외에는 응답 전송
	    									{
	    										
	    										this.sendPushResponse(pushType, pushSid, message);
	    										
	    										// sendPushResponse only builds the packet; this call
	    										// sends it. The thrown exception ends the loop
	    										// through the inner catch.
	    										if( (retVal	= this.sendPacket()) < 0 )
	    										{
	    											log("Socket Send Failed!");
	    			    							throw new Exception("Socket Send Failed!");
	    										}
	    									}
	    									
	    									if( pushType == 1 )	// KEEPALIVE
	    									{
	    										this.postMessage(1, 0, "Recv KeepAlive...OK!");
	    										
	    									} else if( pushType == 2 ) // LISTENER-START
	    									{		    									
	    										this.postMessage(2, this.sessionId, "Recv ListenerStart...");
	    										
	    										long now		= System.currentTimeMillis();
	    										// The first listener-start sets the baseline, so its
	    										// term is 0.
	    										if( listenStartTime == 0 ) 
	    											listenStartTime	= now;
	    										
	    										long term	= (now-listenStartTime)/1000;
	    										log("▶▶▶[SFD:"+this.sessionId+"]PUSH_SID["+hhmmss.format(new Date(sid*1000L))+"], PUSH_TYPE["+pushType+"], RCVS:0s("+term+"s)");
	    										listenStartTime	= now;
	    										// The gap between consecutive starts is compared in
	    										// seconds. For example, interval 5 gives a limit of
	    										// 310 s.
	    										if( term > (service.config.interval*60+10) )
	    										{
	    											this.postMessage(99, 0, "Push Error!!"+".."+"Delay:"+term+"s");
	    										}
	    										
	    									} else if( pushType == 3 ) // LISTENER-STOP
	    									{
	    										this.postMessage(3, 0, "Recv ListenerStop!");
	    										long now		= System.currentTimeMillis();
	    										
	    										long term	= (now-listenStartTime)/1000;
	    										log("▶[SFD:"+this.sessionId+"]PUSH_SID["+hhmmss.format(new Date(sid*1000L))+"], PUSH_TYPE["+pushType+"], RCVE:"+term+"s");
	    										
	    									} else
	    									if( pushType == 4 )
	    									{
	    										this.postMessage(4, 0, message);
	    									}
    									}	    								
    								break;

    								// The handler gets its own copy of pushBuffer, so the next
    								// packet cannot overwrite it. arg2 gives the valid length.
    								default:	// 그 외 TRCODE는 수신 데이터를 그대로 전달
    									if( this.pushBuffer == null || this.pushBuffer.length < this.recvSize )
    										this.pushBuffer	= new byte[this.recvSize];
    									Arrays.fill(this.pushBuffer, (byte)0);
    									System.arraycopy(this.recvBuffer, 0, this.pushBuffer, 0, this.recvSize);
    									this.postMessage(5, this.recvSize, this.pushBuffer.clone());
    								break;
    							}    							
    						}
                    	}
            		} else
            		{
            			errText	= "[SFD:"+this.sessionId+"]ERR! TotalSize recv fail!:"+head;
            			log(errText);
            			break;
            		}
            	
             	} catch(Exception e) {
            		
            		log("[SFD:"+this.sessionId+"]Exception: "+e.getMessage());
            		break;
            	}
            }
            
            log("PushThrd 가 종료됨!!");
            
        } catch(IOException e) {
        	
        	log("[SFD:"+this.sessionId+"]Unexpected I/O error: "+e.toString());
        	log("PushThrd 가 종료됨!!");
        	
        } catch(Exception e) {
        	
        	log("[SFD:"+this.sessionId+"]Unexpected Exception : "+e.toString());
        	log("PushThrd 가 종료됨!!");

        } catch(Error e) {
        	
        	log("PushThrd 가 종료됨!!");
        	// Rethrowing here skips the pushThreadCount decrement below.
        	throw e;

        } finally {
    		// Only an exit not caused by disconnect() posts event 8. arg2 is 1 if a login
    		// acknowledgment was received, 0 otherwise.
    		if (!this.bStop) {
				try {
					this.socket.close();
				} catch (IOException e) {
				}
				this.postMessage(8, this.connectedFlag, "reconnect try...");
    		}
    	}
    	
    	service.pushThreadCount	--;
		
		// A positive count after the decrement means another push thread is still running.
		if( service.pushThreadCount > 0 )
		{
			log("중지되지 않은 쓰레드가 존재합니다...Thread Count="+service.pushThreadCount);
		}
    }
}
