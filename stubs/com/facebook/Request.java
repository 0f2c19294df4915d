package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Request (see FacebookStandIn): a Graph request that the
 * stand-in's in-memory Graph answers. The batch calls that wait run the callbacks on the calling
 * thread; the asynchronous ones run the requests in the background and the callbacks on the main
 * thread.
 */
public class Request {
    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    public final Session getSession() {
        return mSession;
    }

    public final String getGraphPath() {
        return mGraphPath;
    }

    public final Bundle getParameters() {
        return mParameters;
    }

    public final HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    public static Response executeAndWait(Request request) {
        return executeBatchAndWait(request).get(0);
    }

    public static List<Response> executeBatchAndWait(Request... requests) {
        return executeBatchAndWait(Arrays.asList(requests));
    }

    public static List<Response> executeBatchAndWait(List<Request> requests) {
        List<Response> responses = run(requests);
        complete(requests, responses);
        return responses;
    }

    /**
     * Returns nothing here, where the SDK's executeBatchAsync returns the RequestAsyncTask it
     * starts.
     */
    public static void executeBatchAsync(Request... requests) {
        final List<Request> batch = new ArrayList<>(Arrays.asList(requests));
        new AsyncTask<Void, Void, List<Response>>() {
            @Override
            protected List<Response> doInBackground(Void... params) {
                return run(batch);
            }

            @Override
            protected void onPostExecute(List<Response> responses) {
                complete(batch, responses);
            }
        }.execute();
    }

    /**
     * Returns nothing here, where the SDK returns the RequestAsyncTask it starts.
     */
    public final void executeAsync() {
        executeBatchAsync(this);
    }

    /**
     * Each request is answered in memory, one after another, with no network connection and no
     * batch call.
     */
    private static List<Response> run(List<Request> requests) {
        List<Response> responses = new ArrayList<>(requests.size());
        for (Request request : requests) {
            responses.add(FacebookStandIn.execute(request));
        }
        return responses;
    }

    private static void complete(List<Request> requests, List<Response> responses) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).mCallback != null) {
                requests.get(i).mCallback.onCompleted(responses.get(i));
            }
        }
    }

    @Override
    public String toString() {
        return "Request{" + mHttpMethod + " " + mGraphPath + " " + mParameters + "}";
    }
}
