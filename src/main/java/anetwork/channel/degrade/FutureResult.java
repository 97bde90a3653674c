/*
 * Wraps a replaceable ParcelableFuture so a single object can go back to the caller while the
 * request underneath moves from SPDY to HTTP. Every call forwards to the current delegate. When no
 * delegate is set, cancel, isCancelled and isDone return false and get returns null.
 */
package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import mtopsdk.common.util.TBSdkLog;

public class FutureResult  extends ParcelableFuture.Stub{	
	private static final String TAG = "ANet.FutureResult";
	/**
	 * This may be replaced from a degrade callback while another thread reads it, so it is
	 * volatile like the flag below.
	 */
	public volatile ParcelableFuture delegate;
	/**
	 * Set by refreshDelegate and cleared by get, which uses it to tell that the future it just
	 * waited on was replaced.
	 */
	volatile boolean delegateRefreshed = false;
	public FutureResult(ParcelableFuture future){
		this.delegate = future;
	}
	
	public void setDelegate(ParcelableFuture future) {
		this.delegate = future;
	}

	public synchronized void refreshDelegate(ParcelableFuture future) {
		TBSdkLog.i(TAG, "[refreshDelegate]");
		setDelegate(future);
		this.delegateRefreshed = true;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean ret = false;
		if(delegate != null){
			try {
				ret = delegate.cancel(mayInterruptIfRunning);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public boolean isCancelled() {
		boolean ret = false;
		if(delegate != null){
			try {
				ret = delegate.isCancelled();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public boolean isDone() {
		boolean ret = false;
		if(delegate != null){
			try {
			ret = delegate.isDone();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public NetworkResponse get(long timeout) throws RemoteException {
		NetworkResponse ret = null;
		if(delegate == null){
			return null;
		}
		else{
			ret = delegate.get(timeout);
			// 降级后代理已被替换，重新从新的代理获取结果
			if(delegateRefreshed){
				delegateRefreshed = false;
				ret = get(timeout);
			}
		}
		return ret;
	}

}
