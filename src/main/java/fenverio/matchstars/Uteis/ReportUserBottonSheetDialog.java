/*
 * Builds the whole sheet once in the constructor: it inflates the layout, fills its list from the
 * reasons array and hands the view to the dialog. showBottomSheet only shows that dialog.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fenverio.matchstars.R;

/**
 * Bottom sheet listing the reasons for reporting a user (R.array.report_reasons). Tapping one
 * closes the sheet and hands its index and text to the OnChooseListener.
 */
public class ReportUserBottonSheetDialog {

    public interface OnChooseListener {
        void onChoose(int which, String text);
    }

    private final BottomSheetDialog dialog;
    private OnChooseListener onChooseListener;

    public ReportUserBottonSheetDialog(LayoutInflater inflater, Context context) {
        dialog = new BottomSheetDialog(context);
        View view = inflater.inflate(R.layout.report_user_bottom_sheet, null);

        final String[] reasons = context.getResources().getStringArray(R.array.report_reasons);
        ListView list = view.findViewById(R.id.reportReasonsList);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, reasons));
        // The listener field is read at each tap, so setting it after construction or after
        // showing still works; with none set, a tap only closes the sheet.
        list.setOnItemClickListener((parent, item, position, id) -> {
            dialog.dismiss();
            if (onChooseListener != null) {
                // The adapter shows the same array in order, so position indexes it directly: the
                // third row gives 2 and reasons[2].
                onChooseListener.onChoose(position, reasons[position]);
            }
        });

        dialog.setContentView(view);
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    public void showBottomSheet() {
        dialog.show();
    }
}
