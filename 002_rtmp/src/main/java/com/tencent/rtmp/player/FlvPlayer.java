/*
 * Plays an FLV stream over HTTP by feeding raw bytes to TXRtmpApi for parsing, on top of the
 * hardware player in RtmpHwPlayer. start registers the player with TXRtmpApi, and the later
 * onConnectNotify callback builds the worker thread and handler and issues seek(0), which leads
 * through seekToOffset and connectAt to the first MSG_CONNECT. After that, every network step runs
 * as a message on the worker: connect, then one chunk read per MSG_READ, with reconnects, seeks,
 * resumes and disconnects queued between reads. The public controls only post messages or flip
 * TXRtmpApi state, and stop tears down the handler and thread.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.rtmp.TXRtmpApi;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Streams FLV over HTTP for play type 1 (live) and 2 (vod). Connection state is driven by messages
 * on one worker handler thread, and that thread is created only once TXRtmpApi reports a
 * connection through onConnectNotify.
 */
public final class FlvPlayer extends RtmpHwPlayer implements TXRtmpApi.FlvConnectListener {

    /**
     * Message kinds handled by the worker handler; each one is dispatched by an if-chain in
     * handleMessage.
     */
    private final int RETRY_LIMIT            = 9;
    /**
     * Parsed frames above 1,048,576 bytes end the read loop and schedule a reconnect.
     */
    private final int MAX_FRAME_SIZE         = 1024 * 1024;
    private final int MSG_CONNECT            = 100;
    private final int MSG_READ               = 101;
    private final int MSG_DISCONNECT         = 102;
    private final int MSG_RECONNECT          = 103;
    private final int MSG_SEEK               = 104;
    private final int MSG_RESUME             = 105;
    /**
     * Used for both connect and read timeouts, so a stalled read blocks the worker for at most
     * 8000 ms before the timeout path schedules a reconnect.
     */
    private final int TIMEOUT_MS             = 1000 * 8;
    /**
     * Upper bound on bytes read per MSG_READ; a new array of this size is allocated for each
     * connection.
     */
    private final int BUFFER_SIZE            = 1388;

    private HandlerThread workerThread       = null;
    private Handler handler                  = null;
    private InputStream inputStream          = null;
    /**
     * Replaced on every MSG_CONNECT; MSG_RESUME treats a non-null value as an open connection and
     * does nothing.
     */
    HttpURLConnection connection             = null;
    private byte[] buffer                    = null;
    private boolean firstPacketReceived      = false;
    /**
     * Both counters restart at each MSG_CONNECT, so with a Range request they cover only the
     * remainder: for a 20000-byte file opened at bytes=5000-, Content-Length is 15000 and the
     * stream counts as finished once 15000 bytes have arrived.
     */
    private long contentLength               = 0;                 // http contain size
    private long downloadedBytes             = 0;                 // 已经下载的数据

    public FlvPlayer(Context context, boolean screen) {
        super(context, screen);
    }

    @Override
    public final int start(String url) {
        // Accepts only a non-empty url containing ".flv" and play type 1 or 2; otherwise returns
        // -1 without registering anything.
        if (!TextUtils.isEmpty(url) && url.contains(".flv")) {
            // play type 1: live flv, 2: vod flv
            if (mPlayType == 1
                    || mPlayType == 2) {
                Log.d("TXFlvPlayer", "start play flv stream!");
            } else {
                Log.d("TXFlvPlayer", "start play flv stream failed with invalid play type" + mPlayType);
                return -1;
            }
            // The listener is registered before playback starts, and the worker thread is created
            // only when TXRtmpApi later calls onConnectNotify.
            TXRtmpApi.addFlvConnectListener(url, this);
            // Refills the reconnect budget for the new session.
            mConnectRetryLeftCount = mConnectRetryCount;
            super.start(url);
            return 0;
        }
        Log.d("TXFlvPlayer", "flv url is invalid :" + url);
        return -1;
    }

    @Override
    public final void stop() {
        TXRtmpApi.delFlvConnectListener(mPlayUrl);
        super.stop();
        if (mPlayType == 1
                || mPlayType == 2) {
            Log.d("TXFlvPlayer", "stop play flv stream!");
        }
        // Pending reads and reconnects are dropped before the disconnect is queued. The handler
        // reference is then cleared, so handler code checks it for null before rescheduling.
        // quitSafely still runs the queued disconnect, which is already due, before the looper
        // ends.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(MSG_DISCONNECT);
                handler = null;
            }
            // With the count at zero, a reconnect message that is already running takes the
            // give-up branch instead of opening a new connection.
            mConnectRetryLeftCount = 0;
            if (workerThread != null) {
                workerThread.quitSafely();
                workerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void pause() {
        // Only a disconnect is queued; MSG_READ messages already in the queue find inputStream
        // null after the disconnect and stop the loop.
        TXRtmpApi.pause(mPlayUrl);
        mIsPlaying = false;
        if (handler != null) {
            Log.w("TXFlvPlayer", "flv play pause");
            handler.sendEmptyMessage(MSG_DISCONNECT);
        }
    }

    @Override
    public final void resume() {
        TXRtmpApi.resume(mPlayUrl);
        mIsPlaying = true;
        if (mPlayType == 2) {
            // A vod stream whose load-finished flag is 1 is not reopened, since the whole file has
            // already been downloaded.
            if (handler != null && TXRtmpApi.getLoadFinished(mPlayUrl) != 1) {
                Log.w("TXFlvPlayer", "flv vod play resume");
                handler.sendEmptyMessage(MSG_RESUME);
            }
        } else if (mPlayType == 1) {
            Log.w("TXFlvPlayer", "flv live play resume");
            // Live has no resume offset, so resuming restarts the stream through the same path as
            // a fresh seek to 0.
            seek(0);
        }
    }

    @Override
    public final void seek(long pos) {
        // The flag is cleared on the caller's thread even when no handler exists yet, in which
        // case the seek itself is dropped.
        TXRtmpApi.setLoadFinished(mPlayUrl, 0);
        Message msg = new Message();
        msg.what = MSG_SEEK;
        // The position travels in arg1, so it is narrowed to int here and read back as int by the
        // MSG_SEEK branch.
        msg.arg1 = (int)pos;
        try {
            if (handler != null) {
                Log.d("TXFlvPlayer", "flv play seek");
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the worker thread. pos becomes mCurrentPlaybackTime, and TXRtmpApi.seek returns the
     * value that connectAt uses; for vod that value becomes the start of the Range header.
     */
    private void seekToOffset(long pos) {
        mCurrentPlaybackTime = (int) pos;
        int timeSet = TXRtmpApi.seek(mPlayUrl, mCurrentPlaybackTime);
        try {
            if (hwDecoder != null) {
                hwDecoder.reset();
            }
            connectAt(timeSet);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onPlayEvent(int event, Bundle data) {
        try {
            // 6102 and 6103 are turned into a disconnect and a resume on the worker; 6101 is
            // swallowed, and any other event goes to the base player.
            if (event == 6102) {
                if (handler != null) {
                    Log.w("TXFlvPlayer", "flv play pause");
                    handler.sendEmptyMessage(MSG_DISCONNECT);
                }
                return;
            } else if (event == 6103) {
                if (handler != null) {
                    Log.w("TXFlvPlayer", "flv play resume");
                    handler.sendEmptyMessage(MSG_RESUME);
                }
                return;
            } else if (event == 6101) {
                // nothing to do
                return;
            }
            super.onPlayEvent(event, data);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports event -2301 with the message as its description; the player keeps its thread and
     * handler until stop.
     */
    private void reportStopError(final String msg) {
        Log.w("TXFlvPlayer", "flv play final stop");
        Bundle bundle = new Bundle();
        bundle.putString("EVT_DESCRIPTION", "step1：" + msg);
        TXRtmpApi.onPushEvent(mPlayUrl, false, -2301, bundle);
    }

    /**
     * Closes the current connection on the calling thread before queuing MSG_CONNECT with the
     * given offset, so the read loop finds inputStream null and stops instead of reading from a
     * closed stream.
     */
    private void connectAt(int time) {
        inputStream = null;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        TXRtmpApi.setLoadFinished(mPlayUrl, 0);

        Message msg = new Message();
        msg.what = MSG_CONNECT;
        msg.arg1 = time;
        // Copies the field once so the null check and the send use the same reference even if stop
        // clears handler on another thread in between.
        Handler worker = handler;
        if (worker != null) {
            worker.sendMessage(msg);
        }
    }

    @Override
    public final void onConnectNotify() {
        try {
            // The thread and handler are created only once; a later notification reuses them but
            // still ends in seek(0), restarting playback from offset 0.
            if (workerThread == null) {
                Log.d("TXFlvPlayer", "FlvThread start");
                workerThread = new HandlerThread("FlvThread");
                workerThread.start();
            }
            if (handler == null){
                Log.d("TXFlvPlayer", "FlvHandler start");
                handler = new Handler(workerThread.getLooper()) {
                    @Override
                    public final void handleMessage(Message msg) {
                        // A stop may clear handler at any time, so once its check has passed this
                        // handler sends to itself.
                        if (msg.what == MSG_CONNECT) {
                            try {
                                if (connection != null) {
                                    connection.disconnect();
                                    connection = null;
                                }
                                URL url = new URL(mPlayUrl);
                                connection = (HttpURLConnection)url.openConnection();
                                connection.setConnectTimeout(TIMEOUT_MS);
                                connection.setReadTimeout(TIMEOUT_MS);
                                // Identity encoding keeps the body uncompressed, so Content-Length
                                // matches the byte count kept in downloadedBytes and the parser
                                // receives raw FLV bytes.
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                if (mPlayType == 2) {
                                    // Only vod sends a Range header; live always opens the stream
                                    // from its current position.
                                    connection.setRequestProperty("Range", "bytes=" + msg.arg1 +"-");
                                }
                                connection.setInstanceFollowRedirects(true);
                                connection.connect();

                                inputStream = connection.getInputStream();
                                buffer = new byte[BUFFER_SIZE];
                                firstPacketReceived = false;
                                contentLength = connection.getContentLength();
                                downloadedBytes = 0;
                                Log.d("TXFlvPlayer", "http ContentLength: " + contentLength);
                                TXRtmpApi.setLoadFinished(mPlayUrl, 0);

                                // 上报连接成功事件
                                String serverIP = InetAddress.getByName(connection.getURL().getHost()).getHostAddress();
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1：已连接服务器");
                                TXRtmpApi.onPushEvent(mPlayUrl, false, 2001, bundle);
                                TXRtmpApi.notifyConnectedServerIP(mPlayUrl, serverIP);

                                Log.d("TXFlvPlayer", "flv play start connect at offset[" + msg.arg1 + "] serverIP:" + serverIP);
                            } catch (SocketTimeoutException e) {
                                if (handler != null) {
                                    // mConnectRetryInterval is in seconds; an interval of 3 delays
                                    // the reconnect by 3000 ms.
                                    sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                }
                                return;
                            } catch (FileNotFoundException e) {
                                // The condition groups as (no packet yet and vod) or live: live
                                // always stops with an error, and vod does so only if no data
                                // arrived. firstPacketReceived still holds the previous
                                // connection's value here, because it is reset only after the
                                // stream opens.
                                if (!firstPacketReceived && mPlayType == 2 || mPlayType == 1) { //stop
                                    reportStopError("该流地址无视频");
                                } else {
                                    // For vod after data has arrived, a missing resource is
                                    // treated as the end of the file.
                                    TXRtmpApi.setLoadFinished(mPlayUrl, 1);
                                    if (handler != null) {
                                        sendEmptyMessage(MSG_DISCONNECT);
                                    }
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (handler != null) {
                                    sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                }
                                return;
                            }
                            if (handler != null) {
                                sendEmptyMessage(MSG_READ);
                            }
                        } else if (msg.what == MSG_READ) {
                            if (inputStream != null) {
                                try {
                                    // Blocks for up to TIMEOUT_MS; a single chunk per message lets
                                    // queued seek, disconnect and resume messages run between
                                    // reads.
                                    int length = inputStream.read(buffer, 0, BUFFER_SIZE);
                                    if (length > 0) {
                                        downloadedBytes += length;
                                        if (!firstPacketReceived) {
                                            Log.w("TXFlvPlayer", "flv play receive first packet");
                                            firstPacketReceived = true;
                                        }

                                        // 解析视频帧
                                        int frameSize = TXRtmpApi.parseStreamData(mPlayUrl, buffer, length);
                                        if (frameSize > MAX_FRAME_SIZE) {
                                            Log.e("TXFlvPlayer", "flv play parse frame: " + frameSize + ",sart recoonect");
                                            if (handler != null) {
                                                sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                            }
                                            return;
                                        }
                                    } else if (length < 0){
                                        // When the server sends no length, getContentLength gives
                                        // -1, so for vod any end of stream then counts as a
                                        // finished download.
                                        if (downloadedBytes >= contentLength && mPlayType == 2) {
                                            Log.d("TXFlvPlayer", "http download finished: downloaded:" + downloadedBytes + " contentLength:" + contentLength);
                                            TXRtmpApi.setLoadFinished(mPlayUrl, 1);
                                            if (handler != null) {
                                                sendEmptyMessage(MSG_DISCONNECT);
                                            }
                                            return;
                                        }
                                        // Live streams, and vod streams that end before
                                        // Content-Length is reached, go to reconnect instead.
                                        Log.w("TXFlvPlayer", "http read: "+length+", asyncReconnect");
                                        // 通知重连
                                        if (handler != null) {
                                            sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                        }
                                        return;
                                    }
                                    // Any successful read refills the reconnect budget, so the
                                    // limit only counts consecutive failed attempts.
                                    mConnectRetryLeftCount = mConnectRetryCount;
                                    if (handler != null) {
                                        sendEmptyMessage(MSG_READ);
                                    }
                                } catch (SocketTimeoutException e) {
                                    if (handler != null) {
                                        sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                    }
                                } catch (SocketException e) {
                                    if (handler != null) {
                                        sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                    }
                                } catch (Exception e) {
                                    // Other read errors, such as a chunked stream cut short,
                                    // reconnect as well.
                                    e.printStackTrace();
                                    if (handler != null) {
                                        sendEmptyMessageDelayed(MSG_RECONNECT, mConnectRetryInterval*1000);
                                    }
                                }
                            }
                        } else if (msg.what == MSG_DISCONNECT) {
                            // Clears the connection and the stream, which ends the read loop, and
                            // lets a later MSG_RESUME open a new connection.
                            if (connection != null) {
                                try {
                                    Log.d("TXFlvPlayer", "fly play disconnect");
                                    connection.disconnect();
                                    connection = null;
                                    if (inputStream != null) {
                                        inputStream.close();
                                        inputStream = null;
                                    }
                                } catch (Exception e) {
                                    Log.e("TXFlvPlayer", "disconnect http error");
                                    e.printStackTrace();
                                }
                            }
                        } else if (msg.what == MSG_RECONNECT) {
                            // Each attempt spends one unit of the budget: with a budget of 3 and
                            // no successful read in between, three reconnects run and the fourth
                            // message gives up.
                            if (mConnectRetryLeftCount > 0) {
                                if (mPlayType == 2) {
                                    // Vod reopens at the file offset reported by TXRtmpApi so
                                    // downloading continues where it stopped; live goes through
                                    // seekToOffset(0), which also resets the decoder.
                                    int time = TXRtmpApi.getFileOffset(mPlayUrl);
                                    connectAt(time);
                                } else if (mPlayType == 1) {
                                    seekToOffset(0);
                                }
                                mConnectRetryLeftCount--;
                                Log.w("TXFlvPlayer", "flv play reconnect " + mConnectRetryLeftCount);
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1：网络断连, 已启动自动重连!");
                                TXRtmpApi.onPushEvent(mPlayUrl, false, 2103, bundle);
                                return;
                            }

                            inputStream = null;
                            if (connection != null) {
                                connection.disconnect();
                            }
                            // On giving up, vod records -2301 as its load-finished state, while
                            // live reports the stop error event.
                            if (mPlayType == 2) {
                                TXRtmpApi.setLoadFinished(mPlayUrl, -2301);
                            } else {
                                reportStopError("网络断连, 且经多次抢救无效, 可以放弃治疗!");
                            }
                        } else if (msg.what == MSG_SEEK) {
                            int pos = msg.arg1;
                            seekToOffset(pos);
                        } else if (msg.what == MSG_RESUME) {
                            // A connection that is still open means nothing was disconnected, so
                            // resume has nothing to reopen.
                            if (connection != null) {
                                return;
                            }
                            Log.w("TXFlvPlayer", "flv play resume");
                            // Reconnects at the offset TXRtmpApi reports, so a vod stream
                            // continues from where the parser stopped.
                            int pos = TXRtmpApi.getFileOffset(mPlayUrl);
                            connectAt(pos);
                        }
                    }
                };
            }
            // Starts the first connection: MSG_SEEK with position 0 runs seekToOffset(0), which
            // queues MSG_CONNECT and then the first MSG_READ.
            seek(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
