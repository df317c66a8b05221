/*
 * Plays FLV streams over HTTP by downloading the file on a dedicated HandlerThread and feeding
 * each chunk of bytes to TXRtmpApi.parseStreamData, for live (type 1) or on-demand (type 2)
 * playback. start registers this object as a connect listener, and onConnectNotify builds the
 * worker thread and its handler, then calls seek(0). That runs msgSeek, then seekToOffset, then
 * reconnectAt, then msgConnect, which opens the connection and starts a self-reposting msgRead
 * loop. Failures post a delayed msgReconnect, which spends one unit of reconnectRemaining per
 * attempt; a successful read restores the full budget. The connection, stream, buffer and counters
 * are shared between the caller's thread and the worker thread without locking, and stop drops the
 * handler and quits the thread.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.rtmp.TXRtmpApi;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class FlvPlayer extends RtmpMediaPlayer implements TXRtmpApi.FlvConnectListener {
    private final static int maxAnalyzeCount = 9;
    /**
     * A parseStreamData result above 1048576 is treated as corrupt data and triggers a delayed
     * reconnect.
     */
    private final static int maxParseSize = 1024 * 1024;
    private final int msgConnect = 100;
    private final int msgRead = 101;
    private final int msgDisconnect = 102;
    private final int msgReconnect = 103;
    private final int msgSeek = 104;
    private final int msgResume = 105;
    private final int connectTimeoutMs = 8000;
    /**
     * Each msgRead reads at most this many bytes into buffer before handing them to the parser.
     */
    private final int packetBufferSize = 1388;
    /**
     * setConnectRetryCount accepts 1 to this value; anything outside falls back to
     * defaultRetryCount.
     */
    private final int maxRetryCount = 10;
    private final int defaultRetryCount = 3;
    private final int playTypeLive = 1;
    /**
     * setConnectRetryInterval accepts defaultRetryInterval to this value, in seconds; anything
     * outside falls back to defaultRetryInterval.
     */
    private final int maxRetryInterval = 30;
    private final int defaultRetryInterval = 3;
    private HandlerThread flvThread = null;//工作线程
    private Handler flvHandler = null;
    private InputStream inputStream = null;
    /**
     * Replaced on every msgConnect and read or closed both on the worker thread and, through
     * reconnectAt, by whichever thread calls it.
     */
    HttpURLConnection connection = null;
    private byte[] buffer = null;
    /**
     * Reset only after getInputStream succeeds, so during the 404 branch it still reflects whether
     * the previous connection delivered data.
     */
    private boolean receivedFirstPacket = false;
    /**
     * Body length of the current response, taken from getContentLength, which is -1 when the
     * server does not report it; for a ranged request it is the remaining length.
     */
    private long contentLength = 0;
    private long downloadedBytes = 0;
    private boolean playing = false;
    private int connectRetryCount = defaultRetryCount;//初始设置为默认值
    /**
     * Set from connectRetryCount on start and after every successful read, decremented by each
     * reconnect, and zeroed by stop.
     */
    private int reconnectRemaining = defaultRetryCount;//剩余重连次数
    /**
     * Seconds; scheduleReconnect multiplies it by 1000, so the default 3 waits 3000 ms.
     */
    private int connectRetryInterval = defaultRetryInterval;//初始设置为默认值

    public FlvPlayer(Context context, boolean enableHardwareDecode) {
        super(context, enableHardwareDecode);
    }


    @Override
    public final void setConnectRetryCount(int count) {
        // For example, 0 or 11 both become 3, while 7 is kept.
        if (count > maxRetryCount || count <= 0) {
            Log.e("TXFlvPlayer", "rtmpsdk flv set ConnectRetryCount out of range! set cout is " + count);
            connectRetryCount = defaultRetryCount;
        }
        else {
            connectRetryCount = count;
        }
    }

    @Override
    public final void setConnectRetryInterval(int interval) {
        // The lower bound is the default itself, so 2 becomes 3 and 30 is kept.
        if (interval > maxRetryInterval || interval < defaultRetryInterval) {
            Log.e("TXFlvPlayer", "rtmpsdk flv set ConnectRetryInterval out of range! set interval is " + interval);
            connectRetryInterval = defaultRetryInterval;
        }
        else {
            connectRetryInterval = interval;
        }
    }


    @Override
    public final int start(String url) {
        // The check only looks for ".flv" anywhere in the string, so a URL with ".flv" in its
        // query also passes.
        if (TextUtils.isEmpty(url) || (!url.contains(".flv"))) {
            Log.d("TXFlvPlayer", "flv url is invalid :" + url);
            return -1;
        }

        // 仅支持直播(1)和点播(2)
        if (!(mPlayType == playTypeLive || mPlayType == 2)) {
            Log.d("TXFlvPlayer", "start play flv stream failed with invalid play type" + mPlayType);
            return -1;
        }
        Log.d("TXFlvPlayer", "start play flv stream!");
        super.start(url);
        playing = true;
        // The listener registration is what later leads to onConnectNotify, which builds the
        // worker and starts the first connection.
        TXRtmpApi.addFlvConnectListener(url, this);
        reconnectRemaining = connectRetryCount;

        return 0;
    }

    @Override
    public final void stop() {
        TXRtmpApi.delFlvConnectListener(mPlayUrl);
        super.stop();
        playing = false;
        if (mPlayType == playTypeLive || mPlayType == 2) {
            Log.d("TXFlvPlayer", "stop play flv stream!");
        }
        try {
            if (flvHandler != null)
            {
                // Pending reads, seeks and delayed reconnects are discarded so that only the
                // disconnect below remains queued.
                flvHandler.removeCallbacksAndMessages(null);
                flvHandler.sendEmptyMessage(this.msgDisconnect);
                // The handler is dropped before the thread quits; the thread still runs the queued
                // disconnect, since quitSafely keeps the messages that are already due.
                flvHandler = null;
            }
            // Any reconnect() that still runs afterwards takes the out-of-retries branch instead
            // of opening a new connection.
            reconnectRemaining = 0;
            if (flvThread != null) {
                flvThread.quitSafely();
                flvThread = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void pause() {
        TXRtmpApi.pause(mPlayUrl);
        playing = false;
        if (flvHandler != null) {
            Log.w("TXFlvPlayer", "flv play pause");
            // The queued disconnect nulls inputStream, and msgRead does nothing when inputStream
            // is null, so the read loop ends without removing its messages.
            flvHandler.sendEmptyMessage(msgDisconnect);
        }
    }

    @Override
    public final void resume() {
        TXRtmpApi.resume(mPlayUrl);
        playing = true;
        // An on-demand stream reconnects at the current file offset, unless it is loaded to its
        // end. A live stream restarts from position 0.
        if (mPlayType == 2) {
            // A load state of 1 is what the worker sets once the whole file has been downloaded,
            // so a finished download is not reopened.
            if (flvHandler != null && TXRtmpApi.getLoadFinished(mPlayUrl) != 1) {
                Log.w("TXFlvPlayer", "flv vod play resume");
                flvHandler.sendEmptyMessage(msgResume);
            }
        } else if (mPlayType == playTypeLive) {
            Log.w("TXFlvPlayer", "flv live play resume");
            // Going through seek(0) also resets the load-finished state before the worker
            // reconnects.
            seek(0);
        }
    }

    @Override
    public final void seek(long position) {
        TXRtmpApi.setLoadFinished(mPlayUrl, 0);
        Message msg = new Message();
        msg.what = msgSeek;
        // The position is narrowed to int to fit arg1; the seek is dropped silently if the worker
        // handler does not exist yet.
        msg.arg1 = (int) position;
        try {
            if (flvHandler != null) {
                Log.d("TXFlvPlayer", "flv play seek");
                flvHandler.sendMessage(msg);
            }
        } catch (Exception e) {

        }
    }

    private void seekToOffset(long position) {
        this.mCurrentPlaybackTime = (int) position;
        // TXRtmpApi.seek turns the playback time into a byte offset, which becomes the Range start
        // for on-demand playback; for live streams the offset is passed along, but no Range header
        // is sent.
        int startOffset = TXRtmpApi.seek(mPlayUrl, this.mCurrentPlaybackTime);
        reconnectAt(startOffset);

    }

    @Override
    public final boolean isPlaying() {
        return playing;
    }

    @Override
    public final void onPlayEvent(final int event, final Bundle param) {
        // Runs on mNotifyHandler's thread; codes 6101 to 6103 are consumed here to drive the
        // worker and are not forwarded to mListener.
        mNotifyHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (null != mVideoView) {
                    // The view is made visible on event 2004 when decoding in hardware and on 2003
                    // otherwise.
                    if (mEnableHWDec) {
                        if (event == 2004) {
                            mVideoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (event == 2003) {
                            mVideoView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (event == 6102) {
                    if (flvHandler != null) {
                        Log.w("TXFlvPlayer", "flv play pause");
                        flvHandler.sendEmptyMessage(msgDisconnect);
                    }
                    return;
                }
                if (event == 6103) {
                    if (flvHandler != null) {
                        Log.w("TXFlvPlayer", "flv play resume");
                        flvHandler.sendEmptyMessage(msgResume);
                    }
                    return;
                }
                if (event == 6101) {

                    return;
                }

                if (event == -2301) {
                    // The same code reportFinalStop emits, so isPlaying reports false once it
                    // arrives here.
                    playing = false;
                }

                if (mListener != null) {
                    mListener.onPlayEvent(event, param);
                }

            }
        });
    }

    private void reportFinalStop(String msg) {
        Log.w("TXFlvPlayer", "flv play final stop");
        Bundle bundle = new Bundle();
        // The description is prefixed with the same "step1：" marker used by the other events this
        // class sends.
        bundle.putString("EVT_DESCRIPTION", "step1：" + msg);
        TXRtmpApi.onPushEvent(mPlayUrl, false, -2301, bundle);
    }

    private void reconnectAt(final int startOffset) {
        // Tears down the current stream on the calling thread before the worker opens a new one at
        // startOffset.
        inputStream = null;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        TXRtmpApi.setLoadFinished(mPlayUrl, 0);
        Message msg = new Message();
        msg.what = msgConnect;
        msg.arg1 = startOffset;
        // A local copy is taken because stop may set flvHandler to null between the check and the
        // send.
        Handler handler = flvHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void scheduleReconnect() {
        Handler handler = flvHandler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(msgReconnect, connectRetryInterval * 1000);
        }
    }

    private void reconnect() {
        // With a budget of 3, three consecutive failures without a successful read each reconnect,
        // counting 3 to 2 to 1 to 0, and the fourth failure reaches the give-up path.
        if (reconnectRemaining > 0) {
            if (mPlayType == 2) {
                int curOffset = TXRtmpApi.getFileOffset(mPlayUrl);
                reconnectAt(curOffset);
            }
            else if (mPlayType == playTypeLive) {
                seekToOffset(0);
            }

            reconnectRemaining--;
            Log.w("TXFlvPlayer", "flv play reconnect " + reconnectRemaining);
            // 回调 2103(网络断连,已启动自动重连)
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "step1：网络断连, 已启动自动重连!");
            TXRtmpApi.onPushEvent(mPlayUrl, false, 2103, bundle);

            return;
        }

        // Out of retries, the stream is dropped.
        inputStream = null;

        if (connection != null) {
            connection.disconnect();
        }

        // 点播模式下只标记加载结束
        if (mPlayType == 2) {
            // On-demand playback records -2301 as the load state instead of raising the final-stop
            // event.
            TXRtmpApi.setLoadFinished(mPlayUrl, -2301);
            return;
        }

        reportFinalStop("网络断连, 且经多次抢救无效, 可以放弃治疗!");
    }

    @Override
    public final void onConnectNotify() {
        try {
            // The thread and handler are created once and reused by later notifications, but every
            // notification ends with seek(0) and so restarts the connection from time 0.
            if (flvThread == null) {
                Log.d("TXFlvPlayer", "FlvThread start");
                this.flvThread = new HandlerThread("FlvThread");
                this.flvThread.start();
            }

            if (flvHandler == null) {
                Log.d("TXFlvPlayer", "FlvHandler start");
                this.flvHandler = new Handler(flvThread.getLooper()) {
                    public final void handleMessage(Message msg) {
                        // A stop may clear flvHandler at any time, so this handler sends to itself
                        // once the check has passed.
                        // Any open connection is dropped before a new one is built. For type 2,
                        // msg.arg1 is the byte offset sent as an open-ended Range header, so
                        // offset 5000 requests "bytes=5000-".
                        if (msg.what == msgConnect) {//收到msgConnect消息，开始连接
                            try {
                                if (connection != null) {
                                    connection.disconnect();
                                    connection = null;
                                }
                                URL url = new URL(mPlayUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(connectTimeoutMs);
                                connection.setReadTimeout(connectTimeoutMs);
                                // Requesting no content encoding keeps the bytes handed to the
                                // parser identical to the FLV file and keeps contentLength
                                // comparable with downloadedBytes.
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                if (mPlayType == 2) {
                                    connection.setRequestProperty("Range", "bytes=" + msg.arg1 + "-");
                                }
                                connection.setInstanceFollowRedirects(true);
                                connection.connect();
                                inputStream = connection.getInputStream();
                                buffer = new byte[packetBufferSize];
                                receivedFirstPacket = false;
                                contentLength = connection.getContentLength();
                                // Counting restarts for each response, so with "bytes=5000-" on a
                                // 10000-byte file, 5000 bytes must arrive before the download
                                // counts as finished.
                                downloadedBytes = 0;
                                Log.d("TXFlvPlayer", "http ContentLength: " + contentLength);
                                TXRtmpApi.setLoadFinished(mPlayUrl, 0);

                                // 回调 2001 ( 已连接服务器 ) 并通知服务器IP
                                InetAddress serverIP = InetAddress.getByName(connection.getURL().getHost());
                                String ipStr = serverIP.getHostAddress();
                                Bundle bundle = new Bundle();
                                bundle.putString("EVT_DESCRIPTION", "step1：已连接服务器");
                                TXRtmpApi.onPushEvent(mPlayUrl, false, 2001, bundle);
                                TXRtmpApi.notifyConnectedServerIP(mPlayUrl, ipStr);
                                Log.d("TXFlvPlayer", "flv play start connect at offset[" + msg.arg1 + "] serverIP:" + ipStr);

                            } catch (SocketTimeoutException e) {
                                // 超时则重试
                                scheduleReconnect();
                                return;
                            } catch (FileNotFoundException e) {
                                //404的情况
                                if ((!receivedFirstPacket && mPlayType == 2)
                                        || mPlayType == playTypeLive) {
                                    reportFinalStop("该流地址无视频");
                                }
                                else {
                                    TXRtmpApi.setLoadFinished(mPlayUrl, 1);
                                    if (flvHandler != null)
                                        sendEmptyMessage(msgDisconnect);
                                }

                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                //重试
                                scheduleReconnect();
                                return;
                            }
                            if (flvHandler != null) {
                                // A successful connect starts the read loop.
                                sendEmptyMessage(msgRead);
                            }

                        } else if (msg.what == msgRead) {//收到msgRead消息，开始读取数据
                            if (inputStream != null) {
                                try {
                                    // Each message does one blocking read and then re-posts
                                    // msgRead, so disconnect and seek messages can run between
                                    // reads.
                                    int len = inputStream.read(buffer, 0, packetBufferSize);
                                    if (len > 0) {
                                        downloadedBytes += len;
                                        if (!receivedFirstPacket) {
                                            Log.w("TXFlvPlayer", "flv play receive first packet");
                                            receivedFirstPacket = true;
                                        }

                                        int ret = TXRtmpApi.parseStreamData(mPlayUrl, buffer, len);
                                        if (ret > maxParseSize) {
                                            //数据出错，重新连接
                                            Log.e("TXFlvPlayer", "flv play parse frame: " + ret + ",sart recoonect");
                                            scheduleReconnect();
                                            return;
                                        }
                                    } else if (len < 0) {
                                        //点播下载完成的情况
                                        if (downloadedBytes >= contentLength && mPlayType == 2) {
                                            Log.d("TXFlvPlayer", "http download finished: downloaded:" + downloadedBytes + " contentLength:" + contentLength);
                                            TXRtmpApi.setLoadFinished(mPlayUrl, 1);
                                            if (flvHandler != null)
                                                sendEmptyMessage(msgDisconnect);

                                            return;
                                        }

                                        //其他错误的话重试
                                        Log.w("TXFlvPlayer", "http read: " + len + ", asyncReconnect");
                                        scheduleReconnect();
                                        return;
                                    }

                                    //读取成功后，重置剩余重连次数
                                    reconnectRemaining = connectRetryCount;
                                    if (flvHandler != null)
                                        sendEmptyMessage(msgRead);

                                } catch (SocketTimeoutException e) {
                                    scheduleReconnect();
                                    return;
                                } catch (SocketException e) {
                                    scheduleReconnect();
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    scheduleReconnect();
                                    return;
                                }
                            }
                        } else if (msg.what == msgDisconnect) {

                            // 如果已经连接那么断开连接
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

                        } else if (msg.what == msgReconnect) {
                            // Runs connectRetryInterval seconds after the failure that scheduled
                            // it.
                            reconnect();

                        } else if (msg.what == msgSeek) {
                            seekToOffset(msg.arg1);

                        } else if (msg.what == msgResume) {
                            //pause 会断开连接，所以此处需要重连
                            if (connection != null) {
                                return;
                            }
                            Log.w("TXFlvPlayer", "flv play resume");
                            // Reopens at the parser's current file offset, so an on-demand stream
                            // continues where the download stopped.
                            int startOffset = TXRtmpApi.getFileOffset(mPlayUrl);
                            reconnectAt(startOffset);
                        }
                    }
                };
            }

            // Posts msgSeek, so the first connection is opened on the worker thread at the byte
            // offset for playback time 0.
            seek(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
