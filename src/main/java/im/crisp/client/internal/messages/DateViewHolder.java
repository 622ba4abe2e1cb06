/*
 * Shows a day separator row in the message list. The constructor looks up the date view once, and
 * bind formats the given day through TextFormatter.formatDay into it.
 */
package im.crisp.client.internal.messages;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.display.TextFormatter;

import java.util.Date;

/**
 * The row above a day's messages, telling the day.
 */
final class DateViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final TextView date;

    DateViewHolder(@NonNull final View itemView) {
        super(itemView);
        date = itemView.findViewById(R.id.crisp_sdk_date);
    }

    void bind(@NonNull final Date day) {
        date.setText(TextFormatter.formatDay(day));
    }
}
