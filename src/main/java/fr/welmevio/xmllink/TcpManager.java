/*
 * Runs one TCP exchange on its own thread with a module on the fixed port, then reports the
 * outcome to a handler. setCommand must be called before run, because run reads the request and
 * its timeouts. run connects with retries, then sends the request once for each timeout until a
 * complete XML reply arrives. The reply Message carries a what of ACK, NACK, TIMEOUT or EXCEPTION,
 * data with "ip", "TcpThreadId", "sn" and "answer" or "exception", and obj set to mScanXMLToStop.
 * An optional semaphore limits how many instances exchange at once.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

public class TcpManager implements Runnable {
    /**
     * The values of what in the reply message that tell callers how the exchange ended.
     */
    public final static int TCP_MANAGER_ACK  = 5524737;
    public final static int TCP_MANAGER_NACK = 5524738;
    public final static int TCP_MANAGER_TIMEOUT = 5524753;
    public final static int TCP_MANAGER_EXCEPTION = 5524754;

    private int   mPortNumber = 0;
    private int[] mTimeouts;
    private boolean mIsMySelf = false;
    private Socket mTcpSocket;
    private String mIpAddress = null;
    private String mTcpRequest;
    private long   mTcpThreadId;
    /**
     * When set, run holds a permit for the whole exchange and releases it at the end, even if no
     * message was sent.
     */
    private Semaphore mSemaphore = null;
    private String mSN = "";
    /**
     * Copied into the reply's obj; it stays true unless the Boolean constructor sets it.
     */
    private boolean mScanXMLToStop = true;

    private Handler mClientHandler;

    public TcpManager(Handler orgHandler, String ip) {
        mClientHandler = orgHandler;
        mIpAddress     = ip;
        mPortNumber    = CtesXMLWF.SOCKET_PORT_WF;
    }

    public TcpManager(Handler orgHandler, String ip, Boolean scanXMLToStop) {
        mClientHandler = orgHandler;
        mIpAddress     = ip;
        mPortNumber    = CtesXMLWF.SOCKET_PORT_WF;
        mScanXMLToStop = scanXMLToStop;
    }
    public TcpManager(Handler orgHandler, String ip, String sn) {
        mClientHandler = orgHandler;
        mIpAddress     = ip;
        mPortNumber    = CtesXMLWF.SOCKET_PORT_WF;
        mSN    = sn;
    }

    /**
     * Returned unchanged in the reply data under "TcpThreadId" so callers can match replies.
     */
    public void setTcpThreadId(long threadId) {
        mTcpThreadId = threadId;
    }
    public void setSemaphore(Semaphore sem) {
        mSemaphore = sem;
    }

    public void setCommand(String request, int timeout) {
        mTcpRequest = new String(request);
        mTimeouts = new int[1];
        mTimeouts[0] = timeout;
        mIsMySelf = false;
    }

    /**
     * The timeouts are copied, so later changes to the caller's array do not affect this instance.
     */
    public void setCommand(String request, int[] timeouts) {
        mTcpRequest = new String(request);
        mTimeouts   = new int[timeouts.length];
        for (int i=0; i<timeouts.length; ++i)
            mTimeouts[i] = timeouts[i];
        mIsMySelf = false;
    }

    /**
     * mIsMySelf is set after the call because setCommand resets it to false.
     */
    public void setCommand(String request, int timeout, boolean is_my_self) {
        setCommand(request, timeout);
        mIsMySelf = is_my_self;
    }

    public void setCommand(String request, int[] timeouts, boolean is_my_self) {
        setCommand(request, timeouts);
        mIsMySelf = is_my_self;
    }

    /**
     * Returns false on any failure. A Socket whose connect failed is closed, so the caller makes a
     * new one for each try.
     */
    private boolean tryConnect(InetSocketAddress isa, int timeout) {
        boolean rc = false;
        try {
            mTcpSocket.connect(isa, timeout);
            rc = true;
        }
        catch (SocketTimeoutException e) {}
        catch (Exception e) {}
        return rc;
    }

    /**
     * Writes the request and reads chunks into one string until it ends with the end marker. It
     * returns true only when that happens and the answer is stored. On timeout it returns false
     * and sets TIMEOUT, and run then tries the next, longer timeout.
     */
    private boolean trySend(Message tcpMsg, Bundle bl, int timeout) {
        boolean rs = false;
        try {
            mTcpSocket.setSoTimeout(timeout);
            byte[] tcpAnswer = new byte[CtesXMLWF.TLL_TRAME_XML];
            OutputStream oStream = mTcpSocket.getOutputStream();
            InputStream  iStream = mTcpSocket.getInputStream();
            oStream.write(mTcpRequest.getBytes("UTF-8"));
            oStream.flush();
            boolean fin = false;
            String sAnswer = null;
            do {
                int len = iStream.read(tcpAnswer);
                if (len > 0) {
                    String s = new String(tcpAnswer, 0, len, "UTF-8");
                    if (sAnswer==null)
                        sAnswer = new String(s);
                    else
                        sAnswer += s;
                    // Only the tail is tested, so a reply split across several reads is still
                    // recognised once its last chunk arrives.
                    if (sAnswer.substring(sAnswer.length()-6).equalsIgnoreCase(CtesXMLWF.XML_END_TO_COMPARE)) {
                        bl.putString("answer", sAnswer);
                        tcpMsg.what = TCP_MANAGER_ACK;
                        fin = true;
                        rs = true;
                    }
                }
                else {
                    // The stream ended before the end marker, so the reply is incomplete.
                    tcpMsg.what = TCP_MANAGER_NACK;
                    fin = true;
                }
            }while (!fin);
            mTcpSocket.close();
        }
        catch (SocketTimeoutException e) {
            tcpMsg.what = TCP_MANAGER_TIMEOUT;
        }
        catch (Exception e) {
            tcpMsg.what = TCP_MANAGER_EXCEPTION;
            bl.putString("exception",  e.toString());
        }
        return rs;
    }

    @Override
    public void run() {
        if (mSemaphore != null ) {
            try { mSemaphore.acquire(); } catch (InterruptedException e) {} }

        if ((mIpAddress != null) && (mPortNumber != 0)) {
            // obtain sets the handler as the target, so sendToTarget below delivers to it.
            Message tcpMsg = Message.obtain(mClientHandler);
            Bundle bl = new Bundle(3);
            bl.putString("ip", mIpAddress);
            bl.putLong("TcpThreadId", mTcpThreadId);
            bl.putString("sn", mSN);
            tcpMsg.setData(bl);


            // Asked to skip the phone's own address, it reports TIMEOUT without connecting.
            if (mIsMySelf) tcpMsg.what = TCP_MANAGER_TIMEOUT;
            else {
                InetSocketAddress isa = new InetSocketAddress(mIpAddress, mPortNumber);
                int trial;

                // An empty request only checks reachability: up to 14 tries of 50 ms, then one
                // last try of 300 ms.
                if (mTcpRequest.length() == 0) {
                    for (trial = 0; trial <14; ++trial) {
                        mTcpSocket = new Socket();
                        if (tryConnect(isa, 50)) break;
                    }
                    if (trial >= 14) {
                        mTcpSocket = new Socket();
                        tryConnect(isa, 300);
                    }
                }
                else for (trial = 0; trial <2; ++trial) {
                    mTcpSocket = new Socket();
                    if (tryConnect(isa, 2000)) break;
                }

                // This looks at the last Socket made, which is connected only if one try worked.
                if (mTcpSocket.isConnected()) {

                    Log.i("TCP","CONNECTED "+mIpAddress);

                    // With {1000, 2000, 4000}, reads may last up to about 7 s before giving up.
                    if (mTcpRequest.length() > 0)
                        for (trial = 0; trial <mTimeouts.length; ++trial) {
                            if (trySend(tcpMsg, bl, mTimeouts[trial]))
                                break;
                        }
                    else
                        tcpMsg.what = TCP_MANAGER_ACK;
                }
                else tcpMsg.what = TCP_MANAGER_TIMEOUT;
            }
            // obj is set on every path, so receivers can always read it.
            tcpMsg.obj = mScanXMLToStop;
            tcpMsg.sendToTarget();
        }

        // A second run needs a new setCommand first.
        mTcpRequest = null;
        if (mSemaphore != null ) mSemaphore.release();
    }
}
