/*
 * Shows five star buttons and a comment field. Tapping a star stores a rating from 1 to 5 and
 * checks that star and every star before it. Submit sends the comment and then the rating through
 * the bus. Nothing here closes the panel.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;

/**
 * The rating panel: five stars and a comment. The relay's confirmation of the rating closes it.
 */
public final class FeedbackFragment extends Fragment {

    private static final int[] STARS = {
            R.id.crisp_sdk_feedback_star_1,
            R.id.crisp_sdk_feedback_star_2,
            R.id.crisp_sdk_feedback_star_3,
            R.id.crisp_sdk_feedback_star_4,
            R.id.crisp_sdk_feedback_star_5
    };

    /**
     * Stays 0 until a star is tapped, and that is the value submit sends if no star was chosen. It
     * lives on the fragment, not the view, so it survives only as long as this instance does.
     */
    private int rating = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_feedback, container, false);
        for (int i = 0; i < STARS.length; i++) {
            // Copied into a final local so that each lambda captures its own value: the first star
            // gives 1 and the last gives 5.
            final int stars = i + 1;
            view.findViewById(STARS[i]).setOnClickListener(v -> rate(view, stars));
        }
        EditText comment = view.findViewById(R.id.crisp_sdk_feedback_input_edittext);
        view.findViewById(R.id.crisp_sdk_feedback_submit).setOnClickListener(v -> {
            // The comment goes first: the rating is what the relay confirms.
            CrispBus.getInstance().setComment(comment.getText().toString());
            // Sends whatever rating is stored at the moment of the click, so the last star tapped
            // wins.
            CrispBus.getInstance().setRating(rating);
        });
        return view;
    }

    private void rate(@NonNull View view, int stars) {
        rating = stars;
        // For stars = 3, indexes 0 to 2 are checked and 3 to 4 are unchecked, so tapping a lower
        // star also clears the higher ones.
        for (int i = 0; i < STARS.length; i++) {
            ((MaterialButton) view.findViewById(STARS[i])).setChecked(i < stars);
        }
    }
}
