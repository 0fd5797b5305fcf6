/*
 * Brings up the local services so that each trusts the certificates of those it talks to, opens
 * MainActivity with their URLs typed into its fields, and writes what the activity draws to a PNG.
 * Binding logins go through the eID login, which trusts the binding and signing issuers. The MDS
 * login and the SAML provider are chained on top of them. Native graphics mode makes the view
 * hierarchy draw real pixels into the bitmap.
 */
package at.prilara.eidappandroid.run;

import static at.prilara.testing.TestDevice.secureDevice;
import static at.prilara.testing.TestDevice.startSigningService;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import at.prilara.eidappandroid.MainActivity;
import at.prilara.eidappandroid.R;
import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.eid.EidLoginStandIn;
import at.prilara.stubs.eid.OpenIdSpStandIn;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.mds.MdsLoginStandIn;
import at.prilara.stubs.saml.SamlSpStandIn;
import at.prilara.stubs.signing.SigningServiceStandIn;

/**
 * Starts the program as README.md says: the stand-ins of stubs/ up (the device's key store, the
 * signing service on 127.0.0.1, every signing-server name pointed at it), MainActivity launched by
 * Robolectric (its host) from the manifest, then writes a PNG of the screen to target/main-screen.png. Not one of the tests
 * (surefire runs it only when named: -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The key store provider and the secure device settings are in place before MainActivity
        // starts and runs its checks.
        AndroidKeyStoreProvider.install();
        secureDevice(true);
        SigningServiceStandIn signingService = startSigningService();
        EidLoginStandIn eidLogin = EidLoginStandIn.start();
        OpenIdSpStandIn openIdSp = OpenIdSpStandIn.start(eidLogin);
        BindingServiceStandIn bindingService = BindingServiceStandIn.start();
        // Each login the binding service starts is handed to the eID login's startLogin.
        bindingService.setLogin(eidLogin::startLogin);
        eidLogin.trustBindingIssuer(bindingService.getCaCertificate());
        eidLogin.trustSignatureIssuer(signingService.getCaCertificate());
        // The MDS login gets the binding URL and trusts the binding CA, and the SAML provider logs
        // in through it.
        MdsLoginStandIn mdsLogin = MdsLoginStandIn.start(bindingService.getBindingUrl());
        mdsLogin.trustBindingCa(bindingService.getCaCertificate());
        SamlSpStandIn samlSp = SamlSpStandIn.start(mdsLogin);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edOpenIdSpUrl)).setText(openIdSp.getUrl());
        ((EditText) activity.findViewById(R.id.edBindingUrl)).setText(bindingService.getBindingUrl());
        ((EditText) activity.findViewById(R.id.edSamlSpUrl)).setText(samlSp.getUrl());
        // The second idle, after the sleep, runs what that thread posted back to the main looper,
        // so the screen is drawn with its results.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000); // the start-up checks run on their own thread
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: screen written to " + png.getAbsolutePath());
        // Closes each service it started.
        signingService.close();
        openIdSp.close();
        bindingService.close();
        eidLogin.close();
        samlSp.close();
        mdsLogin.close();
    }
}
