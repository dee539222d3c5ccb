/*
 * Wraps the JSON text of a message's "body" object as one string that can be passed between
 * components as a Parcelable.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MessageBody implements Parcelable {

    private String body;

    /**
     * Reached only through CREATOR; it reads the one string writeToParcel writes and leaves body
     * null if reading fails.
     */
    private MessageBody(Parcel parcel) {
        try {
            body = parcel.readString();
        } catch (Exception ignored) {}
    }

    /**
     * Keeps body null when data is null, or when "body" is missing or not a JSON object, since
     * optJSONObject returns null in those cases; a plain string under "body" is therefore ignored.
     */
    public MessageBody(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            JSONObject json = data.optJSONObject("body");
            if (json != null) {
                this.body = json.toString();
            }
        } catch (Exception ignored) {}
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        try {
            parcel.writeString(body);
        } catch (Exception ignored) {}
    }

    public static final Parcelable.Creator<MessageBody> CREATOR = new Parcelable.Creator<MessageBody>() {

        @Override
        public MessageBody createFromParcel(Parcel parcel) {
            return readBody(parcel);
        }

        @Override
        public MessageBody[] newArray(int i) {
            return newBodyArray(i);
        }

        public MessageBody readBody(Parcel parcel) {
            return new MessageBody(parcel);
        }

        public MessageBody[] newBodyArray(int size) {
            return new MessageBody[size];
        }
    };
}
