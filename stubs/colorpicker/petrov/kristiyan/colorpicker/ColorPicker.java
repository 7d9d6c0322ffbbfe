// Replacement for the colour picker library, which no registry here serves: a small working
// dialog with only the members the settings screen calls. The given colours show as round
// swatches, the chosen one ringed in black.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ColorPicker {

    private static final int COLUMNS = 5;

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    public interface OnButtonListener {
        void onClick(View v, int position, int color);
    }

    private final Activity activity;
    private final LinearLayout content;
    private final LinearLayout buttons;
    private final ArrayList<View> swatches = new ArrayList<>();
    /**
     * The list starts empty, so a picker shown without setColors has no swatches. The library's
     * own picker falls back to a built-in palette.
     */
    private ArrayList<String> colors = new ArrayList<>();
    private String title;
    private int position = -1;
    private int color;
    private OnChooseColorListener onChooseColorListener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Marks the swatch of the given colour as chosen, if the list holds it.
     */
    public void setDefaultColorButton(int color) {
        for (int i = 0; i < colors.size(); i++) {
            if (Color.parseColor(colors.get(i)) == color) {
                position = i;
                this.color = color;
            }
        }
    }

    public void setOnChooseColorListener(OnChooseColorListener listener) {
        onChooseColorListener = listener;
    }

    /**
     * Adds a button under the swatches that reports the chosen position and colour.
     */
    public void addListenerButton(String text, final OnButtonListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, position, color);
            }
        });
        buttons.addView(button);
    }

    public void show() {
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                content.addView(row);
            }
            final int swatchPosition = i;
            View swatch = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 6, size / 6, size / 6, size / 6);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    position = swatchPosition;
                    color = Color.parseColor(colors.get(swatchPosition));
                    markChosen();
                }
            });
            swatches.add(swatch);
            row.addView(swatch);
        }
        markChosen();
        content.addView(buttons);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onChooseColorListener != null && position != -1) {
                            onChooseColorListener.onChooseColor(position, color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onChooseColorListener != null) {
                            onChooseColorListener.onCancel();
                        }
                    }
                })
                .show();
    }

    private void markChosen() {
        for (int i = 0; i < swatches.size(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor(colors.get(i)));
            if (i == position) {
                circle.setStroke(swatches.get(i).getLayoutParams().width / 8, Color.BLACK);
            }
            swatches.get(i).setBackground(circle);
        }
    }

    public Button getPositiveButton() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public Button getNegativeButton() {
        return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
