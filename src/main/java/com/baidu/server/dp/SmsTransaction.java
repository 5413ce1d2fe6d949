/*
 * Holds one pending SMS send request (plain text, multipart text, or data to a port) so it can be
 * passed between processes as a Parcel and later either sent through SmsManager or refused. The
 * caller decides by passing a grant value to trans. mType says which payload fields are set. It
 * chooses what writeToParcel writes, what the Parcel constructor reads back, what trans sends and
 * what getContent returns. The three public constructors each fill one request kind, and the
 * private one rebuilds any kind from a Parcel.
 */
package com.baidu.server.dp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsTransaction implements Parcelable, Transaction {

    /**
     * Holds one of the three TYPE_ constants, set by the constructor; any other value makes
     * getContent return null, parcels only the header and makes trans do nothing.
     */
    int mType;
    String mDestAddr;
    String mSrcAddr;

    /**
     * Set only for TYPE_SENDMULTIPARTTEXT, together with the two intent lists; the single intents
     * below go with the text and data kinds.
     */
    private ArrayList<String> mParts;
    private ArrayList<PendingIntent> mSentIntents;
    private ArrayList<PendingIntent> mDeliveryIntents;
    private PendingIntent mSentIntent;
    private PendingIntent mDeliveryIntent;

    /**
     * Set only for TYPE_SENDDATA, along with mData.
     */
    private int mDestPort;
    private byte[] mData;

    String mText;

    static final int TYPE_SENDTEXT = 1;
    static final int TYPE_SENDMULTIPARTTEXT = 2;
    static final int TYPE_SENDDATA = 3;

    public String getNumber() {
        return mDestAddr;
    }

    public String getContent() {
        String content = null;
        switch (mType) {
        case TYPE_SENDTEXT:
            content = mText;
            break;
        case TYPE_SENDMULTIPARTTEXT:
            // Multipart content is the parts joined with no separator.
            content = createContent(mParts);
            break;
        case TYPE_SENDDATA:
            content = createContent(mData);
            break;
        }
        return content;
    }

    /**
     * Joins in order, e.g. ["Hel", "lo"] gives "Hello"; a null or empty list gives null rather
     * than "".
     */
    private String createContent(ArrayList<String> parts) {
        if (parts == null || parts.size() == 0) {
            return null;
        }
        String content = "";
        for (int i = 0; i < parts.size(); i++) {
            content += parts.get(i);
        }
        return content;
    }

    private String createContent(byte[] data) {
        if (data == null) {
            return null;
        }
        // Decodes with the platform default charset; an empty array gives "".
        return new String(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first so the Parcel constructor can read it and know which payload fields
        // follow.
        dest.writeInt(mType);
        dest.writeString(mDestAddr);
        dest.writeString(mSrcAddr);

        // The field order for each type must match the Parcel constructor exactly, or every later
        // read is misaligned.
        switch (mType) {
        case TYPE_SENDTEXT:
            dest.writeString(mText);
            dest.writeParcelable(mSentIntent, 0);
            dest.writeParcelable(mDeliveryIntent, 0);
            break;
        case TYPE_SENDMULTIPARTTEXT:
            dest.writeStringList(mParts);
            dest.writeTypedList(mSentIntents);
            dest.writeTypedList(mDeliveryIntents);
            break;
        case TYPE_SENDDATA:
            dest.writeInt(mDestPort);
            dest.writeByteArray(mData);
            dest.writeParcelable(mSentIntent, 0);
            dest.writeParcelable(mDeliveryIntent, 0);
            break;
        }
    }

    /**
     * Required by Parcelable; it rebuilds requests through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SmsTransaction> CREATOR = new Parcelable.Creator<SmsTransaction>() {
        @Override
        public SmsTransaction createFromParcel(Parcel source) {
            return new SmsTransaction(source);
        }

        @Override
        public SmsTransaction[] newArray(int size) {
            return new SmsTransaction[size];
        }
    };

    @Override
    public void trans(int grant, Context context) {
        // grant: 0 = allow, 1 = deny
        if (grant == DynamicPermissionManager.PERMISSION_GRANT) {
            SmsManager sm = SmsManager.getDefault();
            switch (mType) {
            case TYPE_SENDTEXT:
                sm.sendTextMessage(mDestAddr, mSrcAddr, mText,
                        mSentIntent, mDeliveryIntent);
                break;
            case TYPE_SENDMULTIPARTTEXT:
                sm.sendMultipartTextMessage(mDestAddr, mSrcAddr, mParts,
                        mSentIntents, mDeliveryIntents);
                break;
            case TYPE_SENDDATA:
                // The int port is cast to the short the API takes, keeping its low 16 bits.
                sm.sendDataMessage(mDestAddr, mSrcAddr, (short) mDestPort,
                        mData, mSentIntent, mDeliveryIntent);
                break;
            }
        } else if (grant == DynamicPermissionManager.PERMISSION_DENY) {
            // On denial only the sent intents fire, carrying RESULT_ERROR_GENERIC_FAILURE, so the
            // requester sees an ordinary send failure; delivery intents are never fired.
            switch (mType) {
            case TYPE_SENDTEXT:
            case TYPE_SENDDATA:
                sendDenyPendingIntent(mSentIntent);
                break;
            case TYPE_SENDMULTIPARTTEXT:
                sendDenyPendingIntent(mSentIntents);
                break;
            }
        }
    }

    private void sendDenyPendingIntent(PendingIntent pi) {
        // A null intent means the requester asked for no report, and a canceled one is ignored.
        if (pi != null) {
            try {
                pi.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } catch (PendingIntent.CanceledException e) {
                // Intent was canceled, noop
            }
        }
    }

    /**
     * Fires every intent in the multipart list so each part reports failure; a null list does
     * nothing.
     */
    private void sendDenyPendingIntent(ArrayList<PendingIntent> pi) {
        if (pi != null) {
            for (int i = 0; i < pi.size(); i++) {
                sendDenyPendingIntent(pi.get(i));
            }
        }
    }

    /**
     * Reads in the same order writeToParcel wrote; for an unknown type only the three header
     * fields are read.
     */
    private SmsTransaction(Parcel in) {
        mType = in.readInt();
        mDestAddr = in.readString();
        mSrcAddr = in.readString();

        switch (mType) {
        case TYPE_SENDTEXT:
            mText = in.readString();
            // A null loader makes Parcel use its default class loader.
            mSentIntent = in.readParcelable(null);
            mDeliveryIntent = in.readParcelable(null);
            break;
        case TYPE_SENDMULTIPARTTEXT:
            // readStringList and readTypedList fill existing lists, so the lists are created
            // before reading.
            mParts = new ArrayList<String>();
            mSentIntents = new ArrayList<PendingIntent>();
            mDeliveryIntents = new ArrayList<PendingIntent>();
            in.readStringList(mParts);
            in.readTypedList(mSentIntents, PendingIntent.CREATOR);
            in.readTypedList(mDeliveryIntents, PendingIntent.CREATOR);
            break;
        case TYPE_SENDDATA:
            mDestPort = in.readInt();
            mData = in.createByteArray();
            mSentIntent = in.readParcelable(null);
            mDeliveryIntent = in.readParcelable(null);
            break;
        }
    }

    /**
     * Each constructor sets only its own payload fields, leaving the others null or 0.
     */
    public SmsTransaction(String destAddr, String srcAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        mDestAddr = destAddr;
        mSrcAddr = srcAddr;
        mText = text;
        mSentIntent = sentIntent;
        mDeliveryIntent = deliveryIntent;
        mType = TYPE_SENDTEXT;
    }

    public SmsTransaction(String destAddr, String srcAddr, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        mDestAddr = destAddr;
        mSrcAddr = srcAddr;
        mParts = parts;
        mSentIntents = sentIntents;
        mDeliveryIntents = deliveryIntents;
        mType = TYPE_SENDMULTIPARTTEXT;
    }

    public SmsTransaction(String destAddr, String srcAddr, int destPort,
            byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        mDestAddr = destAddr;
        mSrcAddr = srcAddr;
        mDestPort = destPort;
        mData = data;
        mSentIntent = sentIntent;
        mDeliveryIntent = deliveryIntent;
        mType = TYPE_SENDDATA;
    }

}
