/*
 * Reacts to network and download-strategy changes, routed by handleMessage from the type ordinal
 * in the bundle. A network change stores the new type on the core and the task router, then starts
 * or stops the preview controller and reporting by whether Sampler counts the type as online.
 * Going online also activates a ready core and flushes pending tracking before reporting restarts.
 * A strategy change makes the prefetcher update its strategy and then reschedule. Failures are
 * reported rather than thrown.
 */
package com.ad.stream.handler;

import android.os.Bundle;
import android.os.Message;

import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ad.stream.event.Sampler;
import com.ad.stream.util.ErrorReporter;

import java.io.IOException;

public class NetworkChangeHandler implements SdkCore.MessageHandler {

	private SdkCore core = null;

	public NetworkChangeHandler(SdkCore core) {
		this.core = core;
	}

	private void onNetworkChanged(Bundle data) {
		int networkType = data.getInt("network_type");
		core.setNetworkType(networkType);
		core.getTaskRouter().onNetworkChanged(networkType);
		boolean online = Sampler.isOnline(networkType);

		if (core.getPreviewController() != null) {
			if (online) {
				core.getPreviewController().start();
			} else {
				core.getPreviewController().stop();
			}
		}

		if(online){
			if (core.isReady()) {
				core.activate();
			}

			core.flushPendingTracking();
			core.startReporting();
		} else {
			core.stopReporting();
		}

	}

	private void onDownloadStrategyChanged(Bundle data) throws IOException {
		core.getPrefetcher().updateDownloadStrategy();
		core.getPrefetcher().schedule();
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if (!core.isShutDown()) {
				Bundle data = msg.getData();
				EventDispatcher.EventType type = EventDispatcher.EventType.values()[data
						.getInt("type")];
				switch (type) {
				case NETWORK_CHANGED:
					onNetworkChanged(data);
					break;
				case DOWNLOAD_STRATEGY_CHANGED:
					onDownloadStrategyChanged(data);
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			ErrorReporter.report(core.getCallback(), t);
		}
	}

}
