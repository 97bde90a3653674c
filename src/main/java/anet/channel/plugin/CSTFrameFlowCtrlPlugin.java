/*
 * Applies flow control to outgoing requests and learns limits from incoming frames.
 * handleFlowControl asks FlowControl about the tag, then runs the request now, schedules it after
 * the delay, or reports failure through the callback if the stop is permanent. parseCustomFrame
 * reads a version-2 binary frame and collects status, delay and expire from its extension headers.
 * It passes them to FlowControl.update, keyed for per-API limits by a tag built from the action
 * name and the biz value.
 */
package anet.channel.plugin;

import anet.channel.AccsFrameCb;
import anet.channel.flowcontrol.FlowControl;
import anet.channel.util.ALog;
import anet.channel.util.SimplePair;
import anet.channel.util.ThreadPoolExecutorFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CSTFrameFlowCtrlPlugin extends BasePlugin {
	private static final int TYPE_BIZ = 0;
	private static final int TYPE_STATUS = 5;
	private static final int TYPE_DELAY = 6;
	private static final int TYPE_EXPIRE = 7;
	private static final int TYPE_LOCATION = 8;

	public void handleFlowControl(final int dataId, String tag, final AccsFrameCb cb, Runnable requestRunnable){
		try {
			final SimplePair<Integer, Integer> pair = FlowControl.getFlowControlInfo(tag);
			if (pair == null) {
				requestRunnable.run();
			} else if (pair.second == Integer.MAX_VALUE) { // 永久停止
				// Posted to the executor, so the callback runs off the caller's thread and the
				// request is never sent.
				ThreadPoolExecutorFactory.getScheduledExecutor().execute(new Runnable() {
					@Override
					public void run() {
						cb.onException(dataId, convertErrorCode(pair.first), false, "global flow control.");
					}
				});
			} else if (pair.second > 0) {
				ThreadPoolExecutorFactory.getScheduledExecutor().schedule(requestRunnable, pair.second, TimeUnit.MILLISECONDS);
			} else {
				requestRunnable.run();
			}
		} catch (Exception e) {
			ALog.e("error happened in flow control.", null, e);
		}
	}

	/**
	 * 420 and 421 share one error code, 422 has its own, and anything else gives -1.
	 */
	private int convertErrorCode(int errorCode){
		switch (errorCode){
			case FlowControl.FLOW_LIMIT_API:
			case FlowControl.FLOW_LIMIT_GLOBAL:
				return 70021;
			case FlowControl.ANTI_ATTACK_GLOBAL:
				return 70023;
			default:
				return -1;
		}
	}

	public void parseCustomFrame(byte[] frame){
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(frame));
			// The version sits in the high four bits of the first byte; frames of any other
			// version are ignored.
			int version = (dis.readByte() & 0xF0) >> 4;
			if (version == 2) {
				// skip cid
				dis.skipBytes(7);
				int skipLen = dis.readByte();
				// skip tagset
				dis.skipBytes(skipLen);

				// action name
				int anameLen = dis.readByte();
				String aname = readString(dis, anameLen);

				// skip ttid
				skipLen = dis.readByte();
				dis.skipBytes(skipLen);

				// extension header
				String biz = "";
				int status = 0;
				int delay = 0;
				int expire = 0;

				// csize counts header and value bytes together, so i advances by 2 for each header
				// plus that header's value length.
				int csize = dis.readShort();
				for (int i = 0; i < csize;) {
					int header = dis.readShort();
					i += 2;
					// Each header packs a 6-bit type above a 10-bit length; for example, 0x1403
					// gives type 5 (status) and length 3.
					int type = (header & 0xFC00) >> 10;
					int valueLen = header & 0x3FF;
					switch (type) {
						case TYPE_BIZ:
							biz = readString(dis, valueLen);
							break;
						case TYPE_STATUS:
							status = Integer.parseInt(readString(dis, valueLen));
							break;
						case TYPE_DELAY:
							delay = Integer.parseInt(readString(dis, valueLen));
							break;
						case TYPE_EXPIRE:
							expire = Integer.parseInt(readString(dis, valueLen));
							break;
						// The value is read rather than skipped, and reading it moves the stream
						// past the value.
						case TYPE_LOCATION:
							String location = readString(dis, valueLen);
							break;
						default:
							dis.skipBytes(valueLen);
							break;
					}

					i += valueLen;
				}

				// The per-API code and the two global codes are passed to FlowControl.
				if (status == FlowControl.FLOW_LIMIT_API || status == FlowControl.FLOW_LIMIT_GLOBAL || status == FlowControl.ANTI_ATTACK_GLOBAL) {
					// aname must contain '|'; otherwise getTag throws and the catch below drops
					// the update.
					FlowControl.update(status, (status == FlowControl.FLOW_LIMIT_API ? getTag(aname, biz) : null), delay, expire);
				}
			}
		} catch (Exception e) {
			ALog.e("parse custom frame failed.", null, e);
		}
	}

	private String getTag(String aname, String biz) {
		// Replaces the last '|' segment of aname with biz: "a|b|c" with "x" gives "a|b|x".
		return String.format("%s|%s", aname.substring(0, aname.lastIndexOf("|")), biz);
	}

	/**
	 * read string from input stream.
	 *
	 * @param dis input stream
	 * @param len  string length
	 * @return a string object.
	 * @throws IOException if fewer bytes than requested could be read
	 */
	public String readString(DataInputStream dis, int len) throws IOException {
		byte[] buf = new byte[len];
		// A single read call; on this byte-array stream it returns fewer bytes only when the frame
		// ends early, and that throws.
		int rlen = dis.read(buf);
		if (rlen != len) {
			throw new IOException("read len not match. ask for " + len + " but read for " + rlen);
		}

		return new String(buf, "utf-8");
	}
}
