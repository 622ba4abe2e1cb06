/*
 * Describes the outside channels a visitor can continue the conversation on, as read from JSON
 * through the @SerializedName names. Each ChannelItem keeps a type and a value. getIcon and
 * getLabel turn the type into drawable and string resources for the header. open builds a link
 * from type and value with getLink and hands it to LinkOpener.
 */
package im.crisp.client.internal.channels;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.util.LinkOpener;

import java.io.Serializable;

/**
 * The channels on which the visitor can go on with the conversation.
 */
public final class ChannelList {

    /**
     * Private so the class is never instantiated; it only holds ChannelItem.
     */
    private ChannelList() {
    }

    public static final class ChannelItem implements Serializable {

        public enum Type {
            @SerializedName("email") EMAIL,
            @SerializedName("phone") PHONE,
            @SerializedName("whatsapp") WHATSAPP,
            @SerializedName("messenger") MESSENGER,
            @SerializedName("telegram") TELEGRAM,
            @SerializedName("twitter") TWITTER,
            @SerializedName("instagram") INSTAGRAM
        }

        private Type type;

        /**
         * The address on the channel: email address, phone number or account name.
         */
        private String value;

        @DrawableRes
        public int getIcon(@NonNull Context context) {
            // Each type has its own header icon; 0 is returned for any value not listed.
            switch (type) {
                case EMAIL:
                    return R.drawable.crisp_sdk_header_channel_email;
                case PHONE:
                    return R.drawable.crisp_sdk_header_channel_phone;
                case WHATSAPP:
                    return R.drawable.crisp_sdk_header_channel_whatsapp;
                case MESSENGER:
                    return R.drawable.crisp_sdk_header_channel_messenger;
                case TELEGRAM:
                    return R.drawable.crisp_sdk_header_channel_telegram;
                case TWITTER:
                    return R.drawable.crisp_sdk_header_channel_twitter;
                case INSTAGRAM:
                    return R.drawable.crisp_sdk_header_channel_instagram;
                default:
                    return 0;
            }
        }

        @StringRes
        public int getLabel(@NonNull Context context) {
            // Only email and phone get wording of their own; every other channel shares the
            // generic continue label.
            switch (type) {
                case EMAIL:
                    return R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_email;
                case PHONE:
                    return R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_phone;
                default:
                    return R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue;
            }
        }

        /**
         * Opens the channel in the app the system picks for it.
         */
        public void open(@NonNull Context context) {
            // The link is rebuilt from type and value on every call, and its scheme (mailto, tel
            // or https) decides what kind of app can take it.
            LinkOpener.open(context, getLink());
        }

        @NonNull
        private String getLink() {
            // Email and phone become mailto: and tel: URIs, and the other types become https
            // profile links. Instagram sits in the default branch, so any type not named above
            // also gets an Instagram link.
            switch (type) {
                case EMAIL:
                    return "mailto:" + value;
                case PHONE:
                    return "tel:" + value;
                case WHATSAPP:
                    return "https://wa.me/" + value.replaceAll("[^0-9]", "");
                case MESSENGER:
                    return "https://m.me/" + value;
                case TELEGRAM:
                    return "https://t.me/" + value;
                case TWITTER:
                    return "https://twitter.com/" + value;
                default:
                    return "https://instagram.com/" + value;
            }
        }
    }
}
