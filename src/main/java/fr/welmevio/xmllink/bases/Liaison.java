/*
 * Runs one TCP exchange on its own thread and reports the outcome as a single Message to the
 * client Handler. The caller sets the request with setCommand and then runs the instance. run
 * connects, sends the request as UTF-8, and feeds each received chunk into the parent's shared
 * mRecu buffer until that buffer reports a complete wfbe message. Message.what holds one of the
 * TCP_MANAGER codes, and the data bundle carries the ip or the exception text. The request is
 * cleared at the end of run, so setCommand is needed before each run.
 */
package fr.welmevio.xmllink.bases;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Liaison implements Runnable {

    /**
     * Values placed in Message.what so the handler can tell the outcomes apart.
     */
    public static final int TCP_MANAGER_ACK = 210;
    public static final int TCP_MANAGER_NACK = 211;
    public static final int TCP_MANAGER_TIMEOUT = 220;
    public static final int TCP_MANAGER_EXCEPTION = 221;

    private Socket mTcpSocket;
    private String TAG = Liaison.class.getSimpleName();
    private String mIpAddress = null;
    private int mPortNumber = 0;
    private int mTimeoutms;
    private String mTcpRequest;
    private Handler mClientHandler;
    /**
     * When true, run skips the network entirely and reports TCP_MANAGER_TIMEOUT.
     */
    private boolean mIsMySelf = false;
    private XML_BaseMaitreActions mParent;
    public Liaison(XML_BaseMaitreActions Parent, Handler orgHandler, String ipAddr, int port) {
        mParent = Parent;
        mClientHandler = orgHandler;
        mIpAddress = ipAddr;
        mPortNumber = port;
    }
    public void setCommand(String req, int timeout) {
        // This two-argument form also clears a mySelf flag left by an earlier three-argument call.
        mTcpRequest = new String(req);
        mTimeoutms = timeout;
        mIsMySelf = false;
    }
    public void setCommand(String req, int timeout, boolean mySelf) {
        mTcpRequest = new String(req);
        mTimeoutms = timeout;
        mIsMySelf = mySelf;
    }
    public void run() {
        // Without an address or with port 0, nothing at all is sent to the handler.
        if( mIpAddress != null && mPortNumber != 0) {
            boolean endOfAnswer;
            Message tcpMsg = Message.obtain(mClientHandler);
            if (mIsMySelf) {
                tcpMsg.what = TCP_MANAGER_TIMEOUT;
            }
            else {
                try {
                    InetSocketAddress isa = new InetSocketAddress(mIpAddress, mPortNumber);
                    mTcpSocket = new Socket();
                    // The connection wait is fixed at 400 ms, separate from the read timeout that
                    // is set from mTimeoutms.
                    mTcpSocket.connect(isa, 400);
                    int len;
                    if (mTcpRequest.length() > 0) {
                        // The read timeout is in milliseconds. A read that waits longer throws
                        // SocketTimeoutException and gives TCP_MANAGER_TIMEOUT.
                        mTcpSocket.setSoTimeout(mTimeoutms);
                        byte[] tcpAnswer = new byte[4096];

                        OutputStream outStream = mTcpSocket.getOutputStream();
                        InputStream inStream = mTcpSocket.getInputStream();
                        outStream.write(mTcpRequest.getBytes("UTF-8"));
                        outStream.flush();
                        String sAnswer = null;
                        Log.i("TCP", "SENT " + mIpAddress + ":" + mTcpRequest);
                        endOfAnswer = false;
                        // lecture jusqu'à la balise de fin du message
                        do {
                            len = inStream.read(tcpAnswer);
                            // A zero is written after the last byte read when there is room for
                            // it; charge only decodes the first len bytes.
                            if (len >= 0 && len < tcpAnswer.length) {
                                tcpAnswer[len] = 0;
                            }
                            if (len > 0) {
                                // A reply can arrive over several reads. mRecu accumulates them
                                // and aLire decides when the closing tag has arrived. mRecu is not
                                // reset here, so it still holds whatever it held before this run.
                                mParent.mRecu.charge(len, tcpAnswer);
                                if( mParent.mRecu.aLire() ) {
                                    Bundle result = new Bundle(1);
                                    result.putString("answer", sAnswer);
                                    result.putString("ip", mIpAddress);
                                    tcpMsg.what = TCP_MANAGER_ACK;
                                    tcpMsg.setData(result);
                                    Log.i("TCP", "RECEIVED " + mIpAddress + ":" + sAnswer);
                                    endOfAnswer = true;
                                }
                            } else {
                                // A read of zero bytes, or end of stream (-1), before the closing
                                // tag ends the loop with TCP_MANAGER_NACK.
                                tcpMsg.what = TCP_MANAGER_NACK;
                                endOfAnswer = true;
                            }
                        } while (!endOfAnswer);
                    } else {
                        // An empty request only checks that the connection opens, and reports ACK
                        // carrying just the ip.
                        Bundle result = new Bundle(1);
                        result.putString("ip", mIpAddress);
                        tcpMsg.what = TCP_MANAGER_ACK;
                        tcpMsg.setData(result);
                    }
                    mTcpSocket.close();
                }
                catch (SocketTimeoutException e) {
                    // A connect that takes longer than 400 ms also ends up here.
                    tcpMsg.what = TCP_MANAGER_TIMEOUT;
                }
                catch (Exception e) {
                    // Any other failure reports TCP_MANAGER_EXCEPTION, with the exception text
                    // under "exception".
                    Bundle result = new Bundle(1);
                    result.putString("exception", e.toString());
                    tcpMsg.what = TCP_MANAGER_EXCEPTION;
                    tcpMsg.setData(result);
                    Log.i("TCP", "EXCEPTION " + mIpAddress + ":" + e.toString());
                }
            }
            tcpMsg.sendToTarget();
        }
        mTcpRequest = null;
    }
}
