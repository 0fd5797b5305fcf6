/*
 * Activity that inflates its layout through view binding and sets the toolbar title from the
 * launching intent or a default string. It then installs the toolbar as the action bar. Choosing
 * the toolbar's close item finishes the activity. Permission results are passed on to whichever
 * fragment sits in the scanner fragment container.
 */
package at.prilara.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.ActivityQrscannerBinding;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Intent extra key under which a caller can supply a custom toolbar title as a String.
     */
    public static final String QR_TITLE = "QR_TITLE";
    private ActivityQrscannerBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ActivityQrscannerBinding.inflate(getLayoutInflater());
        final View view = this.binding.getRoot();
        setContentView(view);

        final Intent intent = getIntent();
        // If the intent is null or has no title extra, the title falls back to the default scanner
        // header string resource.
        if (intent != null && intent.hasExtra(QR_TITLE)) {
            final String title = intent.getStringExtra("QR_TITLE");
            binding.toolbarTitle.setText(title);
        } else {
            binding.toolbarTitle.setText(getText(R.string.qr_scanner_header_title_eu).toString());
        }

        setSupportActionBar(binding.toolbar);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The click listener handles only the close item and returns false for any other item, so
        // other items go through normal menu handling.
        this.binding.toolbar.inflateMenu(R.menu.menu_qr_scanner);
        this.binding.toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_close){
                finish();
                return true;
            }
            return false;
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to the fragment in the scanner container. If no fragment
        // is attached there, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.qr_scanner_fragment_container);
        if (fragment!=null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
