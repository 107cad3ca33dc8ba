/*
 * Shows a fixed list of manual setup steps in a RecyclerView, each with text that may embed an
 * inline icon and an optional image below it. The steps are built once in the constructor from
 * four parallel resource arrays. The text array holds two entries per step: the text and a
 * placeholder string whose length sets how many characters the inline icon covers. Styled text is
 * built lazily on first bind, because IconTextBuilder needs a TextView, and is then cached on the
 * step so later binds reuse it.
 */
package adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import span.IconTextBuilder;

import java.util.ArrayList;
import java.util.List;

public class ManualSetupGuideAdapter extends RecyclerView.Adapter<ManualSetupGuideAdapter.GuideViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<GuideStep> steps = new ArrayList<>();

    public ManualSetupGuideAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        steps = buildSteps(context);
        this.context = context;
    }

    private List<GuideStep> buildSteps(Context context) {
        List<GuideStep> manualSetupSteps = new ArrayList<>();
        TypedArray textArray = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_text);
        TypedArray inTextIconArray = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_drawable_in_text);
        TypedArray belowTextIconArray = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_img_below_text);
        int[] inTextSizeArray = context.getResources().getIntArray(R.array.ezplay_manual_setup_drawable_scale);

        // The step count comes from the below-text image array. The text array needs twice as many
        // entries and the other two arrays at least as many, or the int array index throws.
        for (int index = 0;index < belowTextIconArray.length();index++) {
            // A missing image reads as 0, which onBindViewHolder treats as no image and hides.
            int belowTextIconResId = belowTextIconArray.getResourceId(index, 0);
            // Step 2, for example, reads its text at index 4 and its placeholder at index 5.
            String text = textArray.getString(index * 2);
            int inTextIconResId = inTextIconArray.getResourceId(index, 0);
            String iconPlaceHolder = textArray.getString(index * 2 + 1);
            int inTextIconSize = inTextSizeArray[index];
            // A null placeholder counts as one character. The scale resource is stored in tenths,
            // so 15 becomes 1.5f.
            GuideImage inTextIcon = new GuideImage(inTextIconResId, iconPlaceHolder == null ? 1 : iconPlaceHolder.length(), inTextIconSize / 10f);
            GuideStep guideStep = new GuideStep(text, belowTextIconResId, inTextIcon);
            manualSetupSteps.add(guideStep);
        }
        // The TypedArrays are released once read; the scale values came back as a plain int[] and
        // need no release.
        textArray.recycle();
        inTextIconArray.recycle();
        belowTextIconArray.recycle();
        return manualSetupSteps;
    }


    @Override
    public int getItemCount() {
        return steps.size();
    }

    @Override
    public void onBindViewHolder(GuideViewHolder holder, int position) {
        GuideStep step = steps.get(position);
        // The styled text is built from whichever holder's TextView binds the step first, and that
        // cached result is reused for all later binds.
        if (step.styledText == null) {
            step.applyText(context, holder.textView);
        }
        holder.textView.setText(step.getStyledText());

        // Visibility is set both ways because a recycled holder may still show the previous step's
        // image.
        if (step.getImageResId() == 0) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(step.getImageResId());
        }
    }

    @Override
    public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the RecyclerView's layout params
        // while leaving attachment to the RecyclerView.
        return new GuideViewHolder(inflater.inflate(R.layout.fragment_ezplay_manual_setup_guide_item, parent, false));
    }


    public static class GuideViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private TextView textView;

        public GuideViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img);
            textView = (TextView) itemView.findViewById(R.id.txt);
            // The typeface is applied once per holder, not on every bind.
            TypeFaceUtil.applyTypeFace(itemView.getContext(), textView, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        }
    }

    /**
     * One guide entry. styledText stays null until applyText runs on first bind.
     */
    private class GuideStep {
        private String text;
        private int resId;
        GuideImage img;
        SpannableStringBuilder styledText;

        public GuideStep(String text, int resId, GuideImage img) {
            this.text = text;
            this.resId = resId;
            this.img = img;

            styledText = null;
        }

        public int getImageResId() {
            return resId;
        }

        public SpannableStringBuilder getStyledText() {
            return styledText;
        }

        public void applyText(Context context, TextView textView) {
            styledText = IconTextBuilder.build(context, textView, text, img.resId, img.textLength, img.scale);
        }
    }
    /**
     * Immutable description of a step's inline icon: its drawable, how many text characters it
     * covers, and its scale factor.
     */
    private class GuideImage {
        public final int resId;
        public final int textLength;
        public final float scale;

        public GuideImage(int resId, int textLength, float scale) {
            this.resId = resId;
            this.textLength = textLength;
            this.scale = scale;
        }
    }
}
