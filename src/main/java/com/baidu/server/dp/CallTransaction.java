/*
 * Carries either a single Intent or an array of Intents across a Parcel, so the call can be
 * launched once a permission decision arrives. The mType tag set by the public constructor decides
 * which field writeToParcel writes and which one the Parcel constructor fills. trans launches the
 * stored intents only on a granted result, and getNumber reads a phone number from them.
 */
package com.baidu.server.dp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

/**
 * A simple class that helps with making a intent to call.
 *
 * {@hide}
 */
public class CallTransaction implements Parcelable, Transaction {

    static final int TYPE_INTENT = 0;
    static final int TYPE_INTENTS = 1;


    int mType;
    Intent mIntent;
    Intent[] mIntents;
    /**
     * Does nothing unless grant equals PERMISSION_GRANTED; when both fields are set, mIntent wins.
     */
    public void trans(int grant, Context context) {
        if (grant == PackageManager.PERMISSION_GRANTED) {
            //Grant
            if (mIntent != null) {
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a Context that is not an
                // Activity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            } else if (mIntents != null){
                for(int i = 0;i<mIntents.length;i++) {
                    mIntents[i].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivities(mIntents);
            }
        }
    }

    public String getNumber(Context ctx) {
        Intent intent = null;
        if (mType == TYPE_INTENT) {
            intent = mIntent;
        } else if (mIntents != null) {
            // The array case reads only the first intent, so a two-intent transaction reports the
            // number found in intents[0].
            intent = mIntents[0];
        }
        if (intent != null) {
            return PhoneNumberUtils.getNumberFromIntent(intent, ctx);
        }
        return null;
    }


    // Parcelable interfaces
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        if (mType == TYPE_INTENT) {
            dest.writeParcelable(mIntent, 0);
        } else if (mType == TYPE_INTENTS) {
            // The length goes first so the Parcel constructor can size mIntents before
            // readTypedArray fills it, and the reads there must mirror this write order.
            dest.writeInt(mIntents.length);
            dest.writeTypedArray(mIntents, 0);
        }
    }

    public static final Parcelable.Creator<CallTransaction> CREATOR
            = new Parcelable.Creator<CallTransaction>() {
        public CallTransaction createFromParcel(Parcel source) {
            return new CallTransaction(source);
        }

        public CallTransaction[] newArray(int size) {
            return new CallTransaction[size];
        }
    };

    private CallTransaction(Parcel in) {
        mType = in.readInt();
        if (mType == TYPE_INTENT) {
            mIntent = in.readParcelable(null);
        } else if (mType == TYPE_INTENTS) {
            int len = in.readInt();
            mIntents = new Intent[len];
            in.readTypedArray(mIntents, Intent.CREATOR);
        }

    }
    public CallTransaction(Intent intent) {
        mType = TYPE_INTENT;
        mIntent = intent;
    }
    public CallTransaction(Intent[] intents) {
        mType = TYPE_INTENTS;
        mIntents = intents;
    }
}
