/*
 * Builds a bottom sheet from bottom_sheet_unlock and puts a PaywallFragment, made with the
 * combined price, into its container. The sheet closes when that child reports a completed
 * purchase through PurchaseDialogCallback. The price travels in the arguments, so a recreated
 * sheet can still read it.
 */
package paywall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanrizo.theorytest.R;

/**
 * The unlock sheet: hosts PaywallFragment and closes once a purchase completes.
 */
public class UnlockBottomSheet extends BottomSheetDialogFragment implements PurchaseDialogCallback {

    /**
     * combinedPrice is handed to PaywallFragment; the second argument is not read.
     */
    public static UnlockBottomSheet newInstance(String combinedPrice, String unused) {
        UnlockBottomSheet sheet = new UnlockBottomSheet();
        Bundle args = new Bundle();
        args.putString("combined_price", combinedPrice);
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_unlock, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // On recreation the fragment manager restores the child itself.
        if (savedInstanceState == null) {
            // The child fragment manager ties the paywall to this sheet's lifecycle;
            // requireArguments throws if the sheet was not made through newInstance.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.unlock_sheet_container,
                            PaywallFragment.newInstance(requireArguments().getString("combined_price")))
                    .commit();
        }
    }

    @Override
    public void onPurchaseCompleted() {
        // Closing the sheet also removes the paywall child it hosts.
        dismiss();
    }
}
