/*
 * Holds shared UI helpers: deleting an event behind a progress dialog, building and posting alert
 * dialogs, and making a view close its Activity. deleteEvent removes the event remotely first and
 * locally only after that succeeds, then starts a sync and finishes the Activity; on failure it
 * shows the error through showErrorDialog. showDialog posts its work to the main thread, so it can
 * be called from background threads.
 */
package com.galvaza.lovelydate.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.lds.LovelyDayManager;

public class UIUtils {

	/**
	 * Deletes Event from LovelyDate, its Guests and Facebook if an user is authorized.
	 * 
	 * @param activity
	 * @param facebookManager
	 * @param event
	 */
	public static void deleteEvent(final Activity activity, final FacebookManager facebookManager, final Event event) {
		// The method returns silently when the network check for a Facebook event fails or publish
		// permission is missing; no dialog or task is started.
		if (event.mSource == Source.Facebook && !NetworkUtils.isNetworkAvailable(activity, true)) {
			return;
		}

		if (!facebookManager.checkPublishPermission()) {
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(activity, activity
				.getString(R.string.deleting_event), activity.getString(R.string.please_wait));
		new AsyncTask<Void, Void, SnManager.ResponseError>() {

			@Override
			protected SnManager.ResponseError doInBackground(Void... params) {
				final LovelyDayManager lovelyDayManager = LovelyDayManager.getInstance(activity);
				// A Facebook event with an empty mEventId takes the else branch and is deleted
				// through deleteEvent like an event from any other source.
				if ((event.mSource == Source.Facebook) && !TextUtils.isEmpty(event.mEventId)) {
					SnManager.ResponseError response = facebookManager.publishEventDeleteSync(event.mEventId);
					// A failed Facebook delete returns before any local change, so the event and
					// its attendees stay stored and the error reaches onPostExecute.
					if (response.code != SnManager.ErrorCode.OK) {
						return response;
					}
					lovelyDayManager.deleteFbEvent(event.mEventId, null);
				} else {
					lovelyDayManager.deleteEvent(event.mEventId, null);
				}
				// Attendee rows are deleted by the local row id mId, not by the remote mEventId.
				event.delete(activity);
				activity.getContentResolver().delete(
						Attendee.CONTENT_URI,
						Attendee.EVENT_ID_SELECTION,
						new String[] { Long.toString(event.mId) });

				return null;
			}

			@Override
			protected void onPostExecute(SnManager.ResponseError response) {
				dialog.dismiss();
				// null from doInBackground means success; only then is a sync started with the
				// event's start time and the Activity finished, otherwise the error is shown and
				// reported to FlurryMetrics.
				if (response == null) {
					FacebookManager.startSync(activity, facebookManager.getSnAccount(), event.mStartTime, false);
					ActivityUtils.finish(activity);
				} else {
					showErrorDialog(activity, response);
					FlurryMetrics.onError(response);
				}
			}
		}.execute();
	}

	public static Dialog getNoConnectionDialog(Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.s_alert_title);
		builder.setMessage(R.string.s_alert_no_network_connection);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public static void showDialog(final Context context, final int titleId, final String msg) {
		MainThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(titleId);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	public static void showErrorDialog(Context context, String msg) {
		showDialog(context, R.string.s_alert_error, msg);
	}

	public static void showErrorDialog(Context context, SnManager.ResponseError response) {
		// Joins the response message and exception with a newline and inserts the result into the
		// s_fb_error string resource.
		String msg = response.message + "\n" + response.exception;
		showDialog(context, R.string.s_alert_error, context.getResources().getString(R.string.s_fb_error, msg));
	}

	/**
	 * Returns the view that was found, or null when the id is not in the layout; in that case no
	 * listener is set.
	 */
	public static View makeDismissable(final Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					ActivityUtils.finish(activity);
				}
			});
		}
		return view;
	}

}
