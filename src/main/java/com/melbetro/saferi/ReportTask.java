package com.melbetro.saferi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.device.LocationTracker;
import app.device.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sends one report request, then answers each server packet with the current position until the
 * server sends cmd 3 or an error ends the exchange.
 */
public class ReportTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {

    Context context = null;
    ReportService service = null; // ReportService
    LocationTracker track = null; // 추적 정보
    ConfigStore config = null;
    DeviceInfo encoder = null;
    String adminSeq = ""; // 관리자 일련번호
    String imei = ""; // 기기번호
    String phone = ""; // 전화번호
    long reportId = 0; // 신고 일련번호
    int reportMode = 0; // 패킷 전송모드
    String statusMessage = ""; // 메시지 문자열
    // 송수신
    Socket socket = null;
    public byte[] sendBuffer = null;
    public byte[] recvBuffer = null;
    public byte[] cryptBuffer = null;
    public int sendLength = 0;
    public int recvLength = 0;
    /* 전송 정보 */
    byte state = 0;
    int longitude = 0;
    int latitude = 0;
    short speed = 0;
    int sentCount = 0;

    // 생성자
    ReportTask(ReportService pService, long id, int reportMode) {
        this.context = pService;
        this.service = pService;
        this.track = pService.trackingListener;
        this.config = pService.config;
        this.encoder = pService.packetSender; // 팩킷 인코더
        this.adminSeq = "0"; // 관리자 일련번호 등.
        this.imei = pService.config.imei;
        this.phone = Long.toString(pService.config.minNo);
        this.reportId = id;
        this.reportMode = reportMode; // 통신 프로토콜에서 신고 접속 구분위함
        // Zeroing the shared tracker makes replies sent before the first fix carry state 0 and
        // zero coordinates rather than older values.
        this.track.hasFix = 0;
        this.track.longitudeE6 = 0;
        this.track.latitudeE6 = 0;
        this.track.speedTenths = 0;

        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)context.getApplicationContext()).crashHandler);
    }
    
    public void closeSocket() {
        if(socket != null) {
            if(socket.isConnected()) {
                try { socket.close(); } catch(Exception e) {}
            }
        }
        socket = null;    
    }
    
    public void logReport(String mMsg) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[TRCKS]" + mMsg);
    }
    
    ///////////////////////////////////////////////////////////////
    /**
     * 사전 작업 구현 함수. 보통은 UI 화면 구성을 담당한다. ( 로딩화면 등의 설정)
     */
    protected void onPreExecute() {
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 본 작업 구현 함수.
     */
    protected Integer doInBackground(String... unused) {
        byte reconnectionCount;

        // 송신용 변수들 선언
        OutputStream os = null; // 송신 스트림

        // 패킷 전송 준비
        sendLength = 50 + 39;
        // The packet is 50 header bytes plus a 39-byte body: a long report id (8), an int admin
        // seq (4), the IMEI padded to 15, a long phone (8) and 4 zero bytes.
        if(sendBuffer == null || sendBuffer.length < sendLength) {
            sendBuffer = new byte[sendLength];
        }
        // 패킷 버퍼에 값 저장
        Arrays.fill(sendBuffer, (byte) 0);
        ByteBuffer sbbPos = ByteBuffer.wrap(sendBuffer);
        sbbPos.position(50);
        sbbPos.putLong(reportId);
        sbbPos.putInt(Integer.parseInt(adminSeq));
        // The IMEI must encode to at most 15 bytes. A longer one overruns the 89-byte buffer and
        // throws BufferOverflowException, which is not caught here.
        sbbPos.put(imei.getBytes());
        // 기기번호 15바이트를 채우지 못할 경우 나머지 바이트는 널(0x00) 값으로 채움
        for(int index=0; index<(15-imei.getBytes().length); index++) {
            sbbPos.put((byte)0);
        }
        sbbPos.putLong(Long.parseLong(phone));

        // The buffer is already zeroed, so these puts only move the position to 89, the end of the
        // body.
        sbbPos.put((byte) 0);
        sbbPos.put((byte) 0);
        sbbPos.put((byte) 0);
        sbbPos.put((byte) 0);

        // 패킷 헤더 작성(3번째 파라미터는 전송할 패킷 크기임)
        encoder.writeHeader(config, sendBuffer, (short)sendLength, (short)4102, (byte)reportMode);

        // 암호화 여부에 따라 송신할 전문 조절
        if(config.eSendYn.equals("Y") == true) {
            statusMessage = "";
            // 암호화를 위해 송수신 버퍼 할당
            if(cryptBuffer == null) {
                cryptBuffer = new byte[sendLength*2]; // 암호화에 의해 커질 수 있으므로 버퍼를 크게 잡음
            } else if(cryptBuffer.length < sendLength*2) {
                cryptBuffer = new byte[sendLength*2]; // 암호화에 의해 커질 수 있으므로 버퍼를 크게 잡음
            }
            // 패킷 암호화
            Arrays.fill(cryptBuffer, (byte) 0);
            int encryptResult = AppUtils.encrypt(sendBuffer, sendLength, cryptBuffer,encoder.encKey);                
            // If encryption fails, nothing is sent: the error text is logged and type 0 is
            // published, which stops tracking.
            if(encryptResult >= 0) {
                if(sendBuffer == null || sendBuffer.length < encryptResult) {
                     sendBuffer = new byte[encryptResult];                   
                }
                Arrays.fill(sendBuffer, (byte) 0);
                System.arraycopy(cryptBuffer, 0, sendBuffer, 0, encryptResult);
                sendLength = encryptResult;
            } else {
                statusMessage += context.getString(R.string.comm_err_encrypt) + ":" + AppUtils.lastError;
                logReport(statusMessage);
                publishProgress(0);
                return 0;
            }
        }

        // 체크섬 기록
        int checksum = AppUtils.checksum(sendBuffer, sendLength, 5);
        // The checksum is computed after encryption over the bytes actually sent. Only its low 16
        // bits are stored, big-endian, in bytes 3 and 4, so 0x00012345 gives 0x23 and 0x45.
        byte[] byteChecksum = new byte[4];
        Arrays.fill(byteChecksum, (byte) 0);
        ByteBuffer bbChecksum = ByteBuffer.wrap(byteChecksum);
        bbChecksum.putInt(checksum);
        sendBuffer[3] = byteChecksum[2];
        sendBuffer[4] = byteChecksum[3];

        // This makes retryCount + 1 attempts, one second apart. After the last failure, type 0 is
        // published, which stops tracking.
        for(reconnectionCount=0; ; reconnectionCount++)
        {
            try {
                String ServerIP = "";
                int ServerPort = 0;

                if(config.serverIp.equals("staging.host.example")) {
                    ServerIP = config.serverIp;
                } else { 
                    // Any host other than this exact configured one is asked of
                    // AppUtils.getServerAddress, which answers the host that the settings hold.
                    ServerIP = AppUtils.getServerAddress(config.minNo);
                }

                ServerPort = config.serverPort;

                socket = new Socket();
                InetSocketAddress sockaddr = new InetSocketAddress(ServerIP, ServerPort);

                socket.setSoTimeout(35000);
                socket.setTcpNoDelay(true);
                socket.connect(sockaddr, 10000);
                os = socket.getOutputStream(); // 송신 스트림 선언

                os.write(sendBuffer, 0, sendLength); // 패킷 전송
                break;
            } catch(Exception se) {
            }
            // 연결종료 및 버퍼 리셋
            closeSocket();
            // 재시도 횟수 초과가 아니면 1초후 재연결
            if(reconnectionCount >= config.retryCount) {
                statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-1";
                logReport(statusMessage);
                publishProgress(0);
                return 0; 
            } else {
                try { Thread.sleep(1000); } catch(Exception e)  {}
            }
            
        }
        
        try {
            byte[] recvExtraBuff = new byte[100]; // 버퍼 크기 미리 할당(임시버퍼)
            ByteBuffer rcvBuffPos = ByteBuffer.wrap(recvExtraBuff); // 임시버퍼 포지션 객체

            InputStream is = null; // 수신 스트림 선언
            int readByte = 0;
            // 패킷 수신
            while(!isCancelled()) {
                // 헤더 수신
                Arrays.fill(recvExtraBuff, (byte) 0);
                is = socket.getInputStream(); // 수신 스트림 선언
                // The 16-byte header may come back over several reads. End of stream before all
                // of it ends the exchange with ERR:-2.
                readByte = AppUtils.readFully(is, recvExtraBuff, 0, 16); // 헤더 크기만큼 수신
                if (readByte != 16) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-2";
                    logReport(statusMessage);
                    publishProgress(0);
                    break;
                }
                // 수신 패킷의 메시지 크기 확인
                int recvPacketMsgSize = rcvBuffPos.getShort(14); // 메시지 길이
                recvLength = 16 + recvPacketMsgSize; // 헤더 + 메시지

                // 수신 버퍼 할당
                if(recvBuffer == null || recvBuffer.length < recvLength) {
                    recvBuffer = new byte[recvLength];
                }
                
                // 추가버퍼에 있는 헤더정보를 수신버퍼로 이동
                Arrays.fill(recvBuffer, (byte) 0);
                System.arraycopy(recvExtraBuff, 0, recvBuffer, 0, readByte);
                recvLength = (short) recvLength;
                
                // 수신 헤더 정보 파싱
                ByteBuffer recvBuffPos = ByteBuffer.wrap(recvBuffer);
                // The header is big-endian: cmd at 0, result at 1, ints at 2 and 6, a short at 10,
                // protocol at 12, type at 13 and length at 14. Each rejection below publishes type
                // 0 and leaves the loop.
                byte cmd = recvBuffPos.get(0); // 커맨드 코드 확인
                byte resultType = recvBuffPos.get(1); // 상태
                int paramA = recvBuffPos.getInt(2);
                int paramB = recvBuffPos.getInt(6);
                short paramC = recvBuffPos.getShort(10);
                byte protocolId = recvBuffPos.get(12); // 프로토콜 종류
                byte msgType = recvBuffPos.get(13); // 메시지 종류 체크
                short recvMsgLength = recvBuffPos.getShort(14);

                // 기타 예외 상황 처리
                if(cmd < 1 || cmd > 5) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-3";
                    logReport(statusMessage);
                    publishProgress(0);
                    break;
                } else if(recvMsgLength < 0 || recvMsgLength > 51200) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-3";
                    logReport(statusMessage);
                    publishProgress(0);
                    break;
                }
                
                // 수신 메시지 정보 파싱
                String sMsg = "";
                if(recvMsgLength > 0) {
                    // 메시지 길이만큼 나누어 수신
                    int nRead = 0;
                    do {
                        readByte = is.read(recvBuffer, 16 + nRead, (recvMsgLength - nRead));
                        if( readByte == -1)
                            break;
                        nRead += readByte;
                    } while(nRead < recvMsgLength);
                    if(nRead != recvMsgLength) {
                        statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-5";
                        logReport(statusMessage);
                        publishProgress(0);
                        break;
                    } else {
                        sMsg = new String(recvBuffer, 16, recvMsgLength).trim();
                        logReport(sMsg);
                    }
                }

                // cmd 1 resets the service's restart count. Like every packet except cmd 3, it is
                // still answered with a position.
                if(cmd == 1) { // 보고 시작 메시지 수신성공
                    logReport("전송시작 수신...");
                    publishProgress(1);
                } else if(cmd == 3) // 보고 종료 메시지 수신성공
                { // 신고 전송 종료
                    logReport("전송종료 수신...");

                    publishProgress(3);
                    break;
                }

                // 현재 위치정보 획득
                longitude = track.longitudeE6; // 경도
                latitude = track.latitudeE6; // 위도
                speed = track.speedTenths;
                state = track.hasFix;

                // Clearing the flag makes each reply report state 1 only when a new fix arrived
                // since the previous reply.
                track.hasFix = 0;

                // The reply is 16 bytes: cmd 2, state, two ints, a short speed, two zero bytes and
                // a zero short.
                sendLength = 16;
                if(sendBuffer == null || sendBuffer.length < sendLength) {
                     sendBuffer = new byte[sendLength];      
                }
                // 패킷 버퍼에 값 저장
                Arrays.fill(sendBuffer, (byte) 0);
                ByteBuffer sbbc = ByteBuffer.wrap(sendBuffer);
                sbbc.put((byte) 2); // CMD 코드 저장
                sbbc.put(state); // 신고 위치정보 송신 상태 표시
                sbbc.putInt(longitude);
                sbbc.putInt(latitude);
                sbbc.putShort(speed);
                sbbc.put((byte)0);
                sbbc.put((byte)0);
                sbbc.putShort((short)0);
                os.write(sendBuffer, 0, sendLength); // 패킷 전송
                sentCount++; 
            }
        } catch(Exception e) {
            // Read timeouts after 35 seconds and write failures end up here.
            statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-99";
            statusMessage += "=[" + e.getMessage() + "]";
            logReport(statusMessage);
            publishProgress(0);
        }         

        return 0;
    }

    ///////////////////////////////////////////////////////////////
    /**
     * doInBackground가 끝나면 동작한다.
     */
    protected void onPostExecute(Integer res) {
        closeSocket();
    }

    ///////////////////////////////////////////////////////////////
    /**
     * publishProgress()가 호출 되면 본 작업에서 넘겨준 값으로 동작한다.
     */
    protected void onProgressUpdate(Integer... arg) {
        int publishType = arg[0]; // 전달받은 메시지 종류

        // Type 1 keeps the exchange running. Type 3 clears trackingRestart, while type 0 leaves it
        // as is. Both close the socket and stop tracking.
        if(publishType == 1) {
            service.restartCount = 0; // 전송성공 후 재시작 횟수 리셋
            return; // 여기선 리턴
        } else if(publishType == 3) {
            service.trackingRestart = false; // 종료 메시지 수신 시 재시작하지 않음
        }
        
        closeSocket();
        service.stopTracking();
    }
    
    ///////////////////////////////////////////////////////////////
    /**
     * 작업스레드를 정지시킬 때 (cancel())사용한다.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        logReport("onCancel()...");
        cancel(true);
        // Closing the socket ends a read blocked on it, so the loop stops.
        closeSocket();
    }
}
