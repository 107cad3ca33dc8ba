/*
 * Collects mesh BLE events into a timestamped log shown on screen. A broadcast receiver,
 * registered while the view exists, turns each mesh broadcast into a line of text. For 16-byte
 * read and write packets it decodes the node id, the buffer index attribute and an 8-byte command.
 * Each line goes to the static appendLog, which hands it to a static handler that adds a
 * timestamp, appends it to the shared TextView and scrolls down. Because the view references are
 * static, any caller of appendLog reaches the most recently created view, and calls made before
 * the first onCreateView are dropped.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.MeshBufferIndexAttr;
import com.ti.ble.protocol.MonsterDataActionType;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

public class MeshTestLogsFragment extends SupportFragment {
    private Context                 context;
    /**
     * Static so that the static handler and appendLog can reach them; each onCreateView overwrites
     * them with the newest views.
     */
    private static ScrollView		logScrollView;
    private static TextView   		logTextView;
    private Button                  clearButton;

    @Override
    public void onSupportVisible() { super.onSupportVisible(); }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meshtest_fragment_logs, container, false);

        logScrollView = rootView.findViewById(R.id.sv_show_log);
        logTextView = rootView.findViewById(R.id.txt_show_log);

        // Posting defers the scroll until the view has been laid out, when fullScroll can reach
        // the bottom.
        logScrollView.post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        this.clearButton = rootView.findViewById(R.id.btnClearLogs);
        this.clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the text is cleared; the next appended line still starts with its
                        // own newline.
                        logTextView.setText("");
                    }
                });

        // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts sent by
        // other apps are not delivered to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(logReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(logReceiver, buildIntentFilter());
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering through getContext() uses the same context the receiver was registered with in onCreateView;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getContext().unregisterReceiver(logReceiver);
    }

    /**
     * Returns the context stored in onCreate, so registration and unregistration always go through the
     * same context.
     */
    @Override
    public Context getContext() {
        return this.context;
    }

    /**
     * Scans the enum in order and returns the first constant whose getIndex() equals index. When
     * nothing matches it returns none, so the result is never null.
     */
    private MeshBufferIndexAttr findAttrByIndex(byte index) {
        MeshBufferIndexAttr result = MeshBufferIndexAttr.none;
        for(MeshBufferIndexAttr a : MeshBufferIndexAttr.values()) {
            if(a.getIndex() == index) {
                result = a;
                break;
            }
        }
        return result;
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default locale and time zone. The
     * pattern ends in "->", so the message follows the timestamp with no space.
     */
    private static String currentTimestamp() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS->");
        return sdf.format(d);
    }

    /**
     * Only 16-byte packets can pass. A write needs byte 0 to be 0x02. A read needs byte 0 to be
     * 0x0b, byte 5 to be 0x00 and byte 6 to be 0x08. Any other action type returns false.
     */
    private boolean isValidMeshData(byte[] mdata, MonsterDataActionType actionType) {
        if (mdata.length == 16) {
            if (((actionType == MonsterDataActionType.DATA_WRITE) && (mdata[0] == 0x02))
                    || ((actionType == MonsterDataActionType.DATA_READ) && (mdata[0] == 0x0b) && (mdata[5] == 0x00) && (mdata[6] == 0x08))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Created when the class is initialised, with no Looper argument, so it is bound to the thread
     * that first loads the class. Every log line reaches the TextView through this handler.
     */
    private static Handler logHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10:
                            String message = (String)msg.obj;
                            // The view can be replaced or unset between posting and handling, so
                            // it is checked again here.
                            if (logTextView != null) {
                                // Clear the log once it grows beyond 50 KB
                                if (logTextView.getText().toString().getBytes().length > 50 * 1024) {
                                    logTextView.setText("");
                                }
                                message = "\n" + currentTimestamp() + message;
                                logTextView.append(message);
                                scrollToBottom(logScrollView, logTextView);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Callable from any thread: it posts a message with what 10 and the text as obj. While no log
     * view has been created, the text is discarded rather than queued.
     */
    public static void appendLog(String message) {
        if (logTextView == null) {
            return;
        }

        logHandler.obtainMessage(10, message).sendToTarget();
    }

    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_WRITE");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST");

        return filter;
    }

    /**
     * If the address extra is null or empty, the whole broadcast is dropped, connection events
     * included. The action strings compared here must stay equal to those in buildIntentFilter,
     * including the JON_SUCCESS spelling, or the action is received but never logged.
     */
    private final BroadcastReceiver  logReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    String address = intent.getStringExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS");
                    if (address == null || TextUtils.isEmpty(address)) {
                        Logger.log("bleAddress is error!");
                        return;
                    }

                    if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED")) {
                        appendLog("ACTION_GATTSERVER_CONNECTED");
                    } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED")) {
                        appendLog(" 手机 ACTION_GATTSERVER_DISCONNECTED");
                    } else if(action.equals("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL")) {
                        appendLog(" ACTION_GATTSERVER_JOIN_FAIL");
                    } else if(action.equals("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS")) {
                        appendLog(" ACTION_GATTSERVER_JOIN_SUCCESS");
                    } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ") ||
                            action.equals("monster.ble.mesh.ACTION_MESH_DATA_WRITE")) {
                        // READ and WRITE share this path; only the action decides which packet
                        // layout is used. A missing data extra logs nothing.
                        byte[] mdata = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");
                        if (mdata != null) {
                            MonsterDataActionType actionType = MonsterDataActionType.DATA_WRITE;
                            if(action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")) {
                                actionType = MonsterDataActionType.DATA_READ;
                            }
                            logReceivedData(address, mdata, actionType);
                        }
                    } else if(action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER")) {
                        byte[] mdata = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");
                        if (mdata != null) {
                            // Send-over packets are labelled DATA_READ; logSentData reads them
                            // with node id at byte 2 and index at byte 3.
                            logSentData(address, mdata, MonsterDataActionType.DATA_READ);
                        }
                    } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST")) {
                        appendLog(" ACTION_MESH_DATA_CHECK_EXIST sequence = "
                                + HexUtil.bytesToHex(intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA")));
                    }
                }
            };

    /**
     * Invalid packets are still logged, in full hex, with node id and index read from bytes 3 and
     * 4 as unsigned values. Valid packets are decoded with the layout chosen by actionType.
     */
    private void logReceivedData(String address, byte[] mdata, MonsterDataActionType actionType) {
        int nodeId;
        int indexId;
        int startPos;
        String log;
        boolean valid = isValidMeshData(mdata, actionType);
        if (!valid) {
            Logger.log("mesh data is invalid, data = " + HexUtil.bytesToHex(mdata));
            indexId = mdata[4] & 0xff;
            nodeId = mdata[3] & 0xff;
            log = "接受到的数据-mesh data is invalid- recv index = " + indexId +
                    ", attr = " + findAttrByIndex((byte) indexId) +
                    ", nodeid = " + "0x" + Integer.toHexString(nodeId) +
                    ", rcvData = " + HexUtil.bytesToHex(mdata);
        } else {
            // Write packets carry node id, index and payload one byte earlier than read packets
            if(actionType == MonsterDataActionType.DATA_WRITE) {
                // Example: a valid write packet has its node id at byte 2, its index at byte 3 and
                // its 8-byte command in bytes 6 to 13. A read packet shifts each by one, to bytes
                // 3, 4 and 7 to 14, which still ends inside the 16 bytes.
                startPos = 6;
                indexId = mdata[3];
                nodeId = mdata[2];
            } else {
                startPos = 7;
                indexId = mdata[4];
                nodeId = mdata[3];
            }

            // indexId is not masked here and may be negative, but the cast back to byte restores
            // the original byte, so the lookup finds the same constant either way.
            MeshBufferIndexAttr attr = findAttrByIndex((byte) indexId);

            byte[] validCmd = new byte[8];
            System.arraycopy(mdata, startPos, validCmd, 0, 8);

            // Masking with 0xff keeps the hex short: a node byte of 0x9A becomes 154 and prints as
            // 9a instead of ffffff9a.
            log = "接收到数据: nodeId = " + Integer.toHexString(nodeId & 0xff) +
                    ", MeshBufferIndexAttr = " + attr +
                    ", type = " + actionType + ", validCmd = " + HexUtil.bytesToHex(validCmd);
        }

        appendLog(log);
    }

    private void logSentData(String address, byte[] mdata, MonsterDataActionType actionType) {
        // Node id and index sit at bytes 2 and 3, the same offsets as in a received write packet;
        // the array must hold at least four bytes.
        int nodeId = mdata[2];
        int indexId = mdata[3];
        MeshBufferIndexAttr attr = findAttrByIndex((byte) indexId);

        String log = "发送读命令数据 ==> nodeId = " + Integer.toHexString(nodeId & 0xff) +
                ", MeshBufferIndexAttr = " + attr + ", type = " + actionType;
        appendLog(log);
    }

    /**
     * Scrolls so that the bottom of inner lines up with the bottom of scrollView, using their
     * measured heights. Example: an inner view 1200 px tall in an 800 px scroll view gives an
     * offset of 400. If inner is shorter, the negative offset is clamped to 0, the top.
     */
    public static void scrollToBottom(final ScrollView scrollView, final View inner) {
        if (scrollView == null || inner == null) {
            return;
        }
        int offset = inner.getMeasuredHeight() - scrollView.getMeasuredHeight();
        if (offset < 0) {
            offset = 0;
        }
        scrollView.scrollTo(0, offset);
    }
}
