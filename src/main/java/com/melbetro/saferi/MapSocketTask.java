package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.device.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/*
지도에 표시할 신고자의 위치를 서버에 요청하고 수신한다.
*/
public class MapSocketTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
    
    Context context = null;
    Activity activity = null;
    ConfigStore config = null;
    DeviceInfo encoder = null;
    byte mapType;

    String adminSeq = ""; // 관리자 일련번호
    String reporterImei = ""; // 신고자 IMEI
    String reporterMin = ""; // 신고자 MIN

    String statusMessage = "";
    byte mtResultType = 0; // 패킷 전송 결과에 따른 메시지
    /* 패킷 수신 정보 */
    int mt_nParamA = 0;
    int mt_nParamB = 0;
    short mt_nParamC = 0;

    boolean running = true; // 실행 상태
    Socket socket = null;
    public byte[] sendBuffer = null;
    public byte[] recvBuffer = null;
    public byte[] tmpBuffer = null;
    public int sendLength = 0;
    public int recvLength = 0;

    // 생성자
    MapSocketTask(Activity activity, byte mapType) {
        this.context = activity;
        this.activity = activity;
        this.mapType = mapType;

        if (mapType == 1) { // 구글맵
            GoogleMapActivity mact = (GoogleMapActivity) activity;
            config = mact.config;
            encoder = mact.packetManager;
            adminSeq = mact.adminSeq;
            reporterImei = mact.reporterImei;
            reporterMin = mact.reporterMin;
        } else if (mapType == 2) { // 다음맵
            DaumMapActivity mact = (DaumMapActivity) activity;
            config = mact.config;
            encoder = mact.packetManager;
            adminSeq = mact.adminSeq;
            reporterImei = mact.reporterImei;
            reporterMin = mact.reporterMin;
        } else if (mapType == 3) { // 네이버맵
            NaverMapActivity mact = (NaverMapActivity) activity;
            config = mact.appConfig;
            encoder = mact.packetManager;
            adminSeq = mact.adminSeq;
            reporterImei = mact.reporterImei;
            reporterMin = mact.reporterMin;
        }
        // This sets the handler for every thread in the process, and each new task installs it
        // again.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)activity.getApplicationContext()).crashHandler);
    }

    /**
     * This can be called more than once. The field always ends null, so later calls do nothing.
     */
    public void closeSocket() {
        if(socket != null) {
            if(socket.isConnected()) {
                try { socket.close(); } catch(Exception e) {}
            }
        }
        socket = null;    
    }

    /**
     * This is reached from type 3 progress, from onPostExecute and from onCancelled, so the socket
     * may already be gone.
     */
    public void finishTask() {
        closeSocket();
        if(context == null || ((Activity) context).isFinishing()) {
            return;
        }
    }

    public void logTrack(String mMsg) {
        SaferiApplication ctx = (SaferiApplication) context.getApplicationContext();
        ctx.writeLog("[TRCKR]" + mMsg);
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 사전 작업 구현 함수. 보통은 UI 화면 구성을 담당한다. ( 로딩화면 등의 설정)
     */
    protected void onPreExecute() {
        if(context == null || ((Activity)context).isFinishing()) {
            logTrack("onPreExecute() : Context가 null 이거나 종료됨..");
            return;
        }
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 본 작업 구현 함수.
     */
    protected Integer doInBackground(String... unused) {
        byte nReconnectCount;
        OutputStream os = null; // 송신 스트림
        
        try { Thread.sleep(1000); } catch(Exception e) {}

        // The packet is 50 header bytes plus a 27-byte body: an int admin sequence (4), the IMEI
        // padded to 15, and a long MIN (8).
        sendLength = 50 + 27;
        // The buffer is reused and may be longer than sendLength, so every write uses sendLength
        // and not the array length.
        if(sendBuffer == null || sendBuffer.length < sendLength) {
            sendBuffer = new byte[sendLength]; 
        }

        // 패킷 버퍼에 값 저장
        Arrays.fill(sendBuffer, (byte)0);
        ByteBuffer sbbPos = ByteBuffer.wrap(sendBuffer);
        // 바디 데이터
        sbbPos.position(50);
        // adminSeq and reporterMin must be decimal numbers, because a NumberFormatException here
        // is not caught. The IMEI must encode to at most 15 bytes, or putLong runs past byte 77
        // and throws BufferOverflowException.
        sbbPos.putInt(Integer.parseInt(adminSeq));
        // 기기번호(IMEI)
        sbbPos.put(reporterImei.getBytes());
        // 기기번호 15바이트를 채우지 못할 경우 나머지 바이트는 널(0x00) 값으로 채움
        for(int index=0; index<(15-reporterImei.getBytes().length); index++) {
            sbbPos.put((byte)0);
        }
        // 전화번호
        sbbPos.putLong(Long.parseLong(reporterMin));

        // 패킷 헤더 완성
        encoder.writeHeader(config, sendBuffer, (short)sendLength, (short)4002, (byte)0);

        // 암호화 여부에 따라 송신할 전문 조절
        if(config.eSendYn.equals("Y") == true) {
            statusMessage = "";
            // 암호화를 위해 송수신 버퍼 할당
            if(tmpBuffer == null) {
                // The buffer is twice the plain length, which is 154 bytes for a 77-byte packet.
                tmpBuffer = new byte[sendLength*2]; // 암호화에 의해 커질 수 있으므로 버퍼를 크게 잡음
            } else if(tmpBuffer.length < sendLength*2) {
                tmpBuffer = new byte[sendLength*2]; // 암호화에 의해 커질 수 있으므로 버퍼를 크게 잡음
            }
            // 패킷 암호화
            Arrays.fill(tmpBuffer, (byte) 0);
            int encryptResult = AppUtils.encrypt(sendBuffer, sendLength, tmpBuffer,encoder.encKey);
            // On failure nothing is sent: the error text is shown and the task ends, as when the
            // connection fails.
            if(encryptResult >= 0) {
                if(sendBuffer == null || sendBuffer.length < encryptResult) {
                    sendBuffer = new byte[encryptResult];
                }
                Arrays.fill(sendBuffer, (byte) 0);
                System.arraycopy(tmpBuffer, 0, sendBuffer, 0, encryptResult);
                sendLength = encryptResult;
            } else {
                statusMessage += context.getString(R.string.comm_err_encrypt) + ":" + AppUtils.lastError;
                logTrack(statusMessage);
                publishProgress(3);
                return 0;
            }
        }

        // 체크섬 기록
        int checksum = AppUtils.checksum(sendBuffer, sendLength, 5);
        // The checksum is taken after encryption, so it covers the bytes actually sent. It must
        // come last because it overwrites header bytes 3 and 4.
        byte[] byteChecksum = new byte[4];
        Arrays.fill(byteChecksum, (byte) 0);
        ByteBuffer bbChecksum = ByteBuffer.wrap(byteChecksum);
        bbChecksum.putInt(checksum);
        // ByteBuffer is big-endian, so bytes 2 and 3 are the low 16 bits. A checksum of 0x00012345
        // stores 0x23 in byte 3 and 0x45 in byte 4.
        sendBuffer[3] = byteChecksum[2];
        sendBuffer[4] = byteChecksum[3];

        // This makes retryCount + 1 attempts with one second between them. A retryCount of 3 gives
        // 4 attempts.
        for(nReconnectCount=0; ; nReconnectCount++)
        {
            try {
                String ServerIP = "";
                int ServerPort = 0;
                // Only this exact configured host is used unchanged. Any other host is asked of
                // AppUtils.getServerAddress, which answers the host that the settings hold.
                if(config.serverIp.equals("staging.host.example")) {
                    ServerIP = config.serverIp;
                } else {
                    ServerIP = AppUtils.getServerAddress(Long.parseLong(reporterMin));
                }
                ServerPort = config.serverPort;

                socket = new Socket();
                InetSocketAddress sockaddr = new InetSocketAddress(ServerIP, ServerPort);

                // Connect waits up to 10 seconds. After that, a read blocking past 35 seconds
                // throws and ends the task through ERR:-99.
                socket.setSoTimeout(35000);
                socket.setTcpNoDelay(true);
                socket.connect(sockaddr, 10000);

                // 패킷 전송
                os = socket.getOutputStream(); // 송신 스트림 선언
                os.write(sendBuffer, 0, sendLength); // 패킷 전송
                break;
            } catch(Exception e) {
            }

            // 연결종료 및 버퍼 리셋
            closeSocket();
            // 재시도 횟수 초과가 아니면 1초후 재연결
            if(nReconnectCount >= config.retryCount) {
                statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-1";
                logTrack(statusMessage); // 연결에 실패했습니다...
                publishProgress(3);
                return 0;
            } else {
                try {
                    Thread.sleep(1000);
                } catch(Exception e)  {}
            }
        }

        try {
            byte[] recvExtraBuff = new byte[100]; // 버퍼 크기 미리 할당(임시버퍼)
            ByteBuffer recvExtraBuffPos = ByteBuffer.wrap(recvExtraBuff); // 임시버퍼 포지션 객체
            InputStream is; // 수신 스트림 선언
            int readByte = 0; // 읽은 바이트수 저장
            // 패킷 수신
            while(running) {
                // 헤더 수신
                Arrays.fill(recvExtraBuff, (byte)0);
                is = socket.getInputStream();
                // The 16 header bytes may arrive over several reads. End of stream before all
                // of them ends the task with ERR:-2.
                readByte = AppUtils.readFully(is, recvExtraBuff, 0, 16); // 헤더 크기만큼 수신
                if(readByte != 16) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-2";
                    logTrack(statusMessage); // 패킷 헤더 수신 오류..
                    publishProgress(3);
                    return 0;
                }
                
                // 수신 패킷의 메시지 크기 확인
                int recvPacketMsgSize = recvExtraBuffPos.getShort(14);
                recvLength = 16 + recvPacketMsgSize; // 헤더 + 메시지
                if(recvBuffer == null || recvBuffer.length < recvLength) { // 수신 버퍼 할당
                    recvBuffer = new byte[recvLength];
                }
                
                // 추가버퍼에 있는 헤더정보를 수신버퍼로 이동
                Arrays.fill(recvBuffer, (byte)0);
                System.arraycopy(recvExtraBuff, 0, recvBuffer, 0, readByte);
                recvLength = (short)recvLength; // 패킷 전체 크기 저장

                // 수신 헤더 정보 파싱
                ByteBuffer recvBuffPos = ByteBuffer.wrap(recvBuffer);
                // The header is big-endian: cmd at 0, result at 1, ints at 2 and 6, a short at 10,
                // protocol at 12, message type at 13 and body length at 14.
                byte cmd = recvBuffPos.get(0); // 커맨드 코드 확인
                byte resultType = recvBuffPos.get(1); // 상태
                int paramA = recvBuffPos.getInt(2);
                int paramB = recvBuffPos.getInt(6);
                short paramC = recvBuffPos.getShort(10);
                byte protocolId = recvBuffPos.get(12); // 프로토콜 종류
                byte msgType = recvBuffPos.get(13); // 메시지 종류 체크
                short recvMsgLength = recvBuffPos.getShort(14); // 메시지 길이

                // 기타 예외 상황 처리
                if(cmd < 1 || cmd > 5) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-3";
                    logTrack(statusMessage); // 잘못된 CMD 범위 오류
                    publishProgress(3);
                    return 0;
                } else if(recvMsgLength < 0 || recvMsgLength > (1024*100)) {
                    statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-3";
                    logTrack(statusMessage); // 잘못된 메시지 사이즈 오류
                    publishProgress(3);
                    return 0;
                }
                
                // running is checked again here, so clearing it stops the task before the body is
                // read or acknowledged.
                if(running == false) {
                    return 0;
                }
                
                // 수신 메시지 정보 파싱
                String sMsg = "";
                if(recvMsgLength > 0) {
                    // 메시지 길이만큼 나누어 수신
                    int nRead = 0;
                    // read may return fewer bytes than asked, so this repeats until the body is
                    // complete. A return of -1 stops early, and the check below reports ERR:-5.
                    do {
                        readByte = is.read(recvBuffer, 16 + nRead, (recvMsgLength - nRead));
                        if( readByte == -1)
                            break;
                        nRead += readByte;
                    } while(nRead < recvMsgLength);
                    if(nRead != recvMsgLength) {
                        statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-5";
                        logTrack(statusMessage); // 패킷 메시지 수신 오류..
                        publishProgress(3);
                        return 0;
                    } else {
                        // The body is decoded with the platform default charset, and trim also
                        // strips trailing zero bytes.
                        sMsg = new String(recvBuffer, 16, recvMsgLength).trim();
                        logTrack(sMsg);
                    }
                }

                if(running) { // 사용자 중단 요청시 통신 종료
                    // 수신 응답 전송
                    sendLength = 16;
                    if(sendBuffer == null || sendBuffer.length < sendLength) {
                        sendBuffer = new byte[sendLength];
                    }
                    // 패킷 버퍼에 값 저장
                    Arrays.fill(sendBuffer, (byte)0);
                    sbbPos = ByteBuffer.wrap(sendBuffer);
                    sbbPos.put((byte)2);
                    // cmd values 1 to 4 then reach the UI. cmd 5 passes the range check and is
                    // acknowledged, but nothing is published.
                    os.write(sendBuffer, 0, sendLength);

                    // 송신
                    if(cmd == 1) { // 관리자 위치 정보
                        statusMessage = String.format("%s", sMsg); // 수신 메시지
                        publishProgress(1);
                    } else if(cmd == 2) { // 신고자 위치 정보
                        mtResultType = resultType;
                        mt_nParamA = paramA;
                        mt_nParamB = paramB;
                        mt_nParamC = paramC;  
                        statusMessage = String.format("%s", sMsg); // 수신 메시지
                        publishProgress(2);
                    } else if(cmd == 3) { // 관리자 종료
                        statusMessage = String.format("%s", sMsg); // 수신 메시지
                        publishProgress(3);
                        // The task then returns 0, and onPostExecute closes the socket.
                        break;
                    } else if(cmd == 4) {
                        statusMessage = String.format("%s", sMsg); // 수신 메시지
                        publishProgress(4);
                    }
                } else {
                    logTrack("사용자에 의한 중단..");
                    return 0;
                }
            }
        } catch(Exception e) {
            statusMessage = context.getString(R.string.comm_err_comm) + " ERR:-99";
            logTrack(statusMessage + ":" + e.getLocalizedMessage());
            publishProgress(3);
            return 0; 
        }         

        return 0;
    }


    ///////////////////////////////////////////////////////////////
    /**
     * publishProgress()가 호출 되면 본 작업에서 넘겨준 값으로 동작한다.
     */
    protected void onProgressUpdate(Integer... arg) {

        int publishType = arg[0]; // 전달받은 메시지 종류

        // The socket is closed before the activity check, so it closes even while the activity is
        // finishing.
        if(publishType == 3) // 종료 또는 오류 시 소켓 정리
        {
            finishTask();
        }
        
        if(context == null || ((Activity) context).isFinishing()) {
            logTrack("onProgressUpdate() : Context가 null 이거나 종료됨..");
            return;
        }

        /* 신고자 추적 정보 표시 */
        if(publishType == 2) {
            // Only the type travels with publishProgress. The mt_ fields are read now, and a later
            // packet may already have replaced them.
            if(mapType == 1) {
                GoogleMapActivity act = (GoogleMapActivity) activity;
                act.updateReporterPosition(mtResultType, mt_nParamA, mt_nParamB, mt_nParamC);
            } else if(mapType == 2) {
                DaumMapActivity act = (DaumMapActivity) activity;
                
                // A position with either coordinate 0 is not passed to the Daum map.
                if (mt_nParamA != 0 && mt_nParamB != 0)
                    act.onReporterPacket(mtResultType, mt_nParamA, mt_nParamB, mt_nParamC);
                
            } else if(mapType == 3) {
                NaverMapActivity act = (NaverMapActivity) activity;
                act.onReporterPosition(mtResultType, mt_nParamA, mt_nParamB, mt_nParamC);
            }
        }
        
        /* 상태 메시지 표시 */
        if(statusMessage.equals("") == false) {
            if(mapType == 1) {
                GoogleMapActivity act = (GoogleMapActivity) activity;
                act.showMessage(statusMessage, (byte) 2);
            } else if(mapType == 2) {
                DaumMapActivity act = (DaumMapActivity) activity;
                act.showMessage(statusMessage, (byte) 2);
            } else if(mapType == 3) {
                NaverMapActivity act = (NaverMapActivity) activity;
                act.showMessage(statusMessage, (byte) 2);
            }
            statusMessage = ""; // 출력한 메시지 삭제
        }
    }
    
    
    ///////////////////////////////////////////////////////////////
    /**
     * onCancel() 실행시
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The socket is closed as well, so that a read blocked on it ends the loop.
        running = false;
        cancel(true);
        closeSocket();
    }
    
    
    ///////////////////////////////////////////////////////////////
    /**
     * cancel() 메소드가 수행되면 본 작업도 중지가 된다.
     */
    @Override
    protected void onCancelled(Integer response) {
        finishTask();
    }
    
    
    ///////////////////////////////////////////////////////////////
    /**
     * doInBackground가 끝나면 동작한다.
     */
    protected void onPostExecute(Integer response) {
        finishTask();
    }
}
