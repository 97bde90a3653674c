package cn.uc.gamesdk.sa.iface.open;

/**
 * Stand-in for the UC game SDK's callback: a status code and its data.
 */
public interface UCCallbackListener<T> {

	void callback(int statusCode, T data);
}
