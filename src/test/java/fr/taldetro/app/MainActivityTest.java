/*
 * Robolectric tests for MainActivity that drive its JavaScript interface the way the page would,
 * through reflection, and then check the activity's Android side effects. The tests cover the
 * interface's registration, the save flow (a document chooser, a result, the written file and its
 * toast) and the print flow (an off-screen WebView handed to a print service). The print service
 * is replaced by a shadow that records the job name.
 */
package fr.taldetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ServiceImpression.class)
public class MainActivityTest {

    /** Android's print service is the host's: this records the job that reaches it. */
    @Implements(PrintManager.class)
    public static class ServiceImpression {
        /**
         * Static so the test can read the name after the print call returns, since the shadow
         * instance is never reached directly.
         */
        static String travail;

        @Implementation
        protected PrintJob print(String nom, PrintDocumentAdapter adapter, PrintAttributes attributs) {
            travail = nom;
            return null;
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly created and
     * resumed activity.
     */
    private final MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Calls a method of TaldeTroAndroid as the page would. */
    private void appeler(String methode, String... arguments) throws Exception {
        // The name must match the one the activity registers; a null here would fail on the next
        // line's getClass.
        Object pont = shadowOf(activite.getBridge().getWebView()).getJavascriptInterface("TaldeTroAndroid");
        Class<?>[] types = new Class<?>[arguments.length];
        java.util.Arrays.fill(types, String.class);
        // Looks the method up by name and by an all-String signature of the same length as the
        // arguments, so a wrong count throws NoSuchMethodException.
        Method m = pont.getClass().getMethod(methode, types);
        m.setAccessible(true);
        m.invoke(pont, (Object[]) arguments);
        // Runs any work the interface posted to the main thread, so the assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent choix() {
        // Takes the next started-for-result intent off the queue, so each save needs its own call.
        return shadowOf(activite).getNextStartedActivityForResult().intent;
    }

    private static Intent resultat(File fichier) {
        return new Intent().setData(Uri.fromFile(fichier));
    }

    @Test
    public void demarre() {
        WebView vue = activite.getBridge().getWebView();
        assertSame(vue, ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(shadowOf(vue).getJavascriptInterface("TaldeTroAndroid"));
    }

    @Test
    public void enregistre() throws Exception {
        File fichier = File.createTempFile("sauvegarde", ".json");
        appeler("enregistrer", "sauvegarde.json", "{\"nom\":\"Élise — 漢字\"}");
        Intent choix = choix();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, choix.getAction());
        assertEquals(true, choix.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/json", choix.getType());
        assertEquals("sauvegarde.json", choix.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, resultat(fichier));
        // The accented and CJK characters check that the text is written as UTF-8, byte for byte.
        assertArrayEquals("{\"nom\":\"Élise — 漢字\"}".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(fichier.toPath()));
        assertEquals("Sauvegarde enregistrée.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enregistrementAnnuleEchoueOuEtranger() throws Exception {
        File dossier = Files.createTempDirectory("sauvegardes").toFile();
        File fichier = new File(dossier, "sauvegarde.json");

        appeler("enregistrer", "sauvegarde.json", "{}");
        // This result comes with request code 1 and not through the chooser's pending request.
        // Together with the cancel below, it must leave no file and no toast.
        activite.onActivityResult(1, Activity.RESULT_OK, resultat(fichier));
        shadowOf(activite).receiveResult(choix(), Activity.RESULT_CANCELED, resultat(fichier));
        assertFalse(fichier.exists());
        assertEquals(0, ShadowToast.shownToastCount());

        appeler("enregistrer", "sauvegarde.json", "{}");
        // The parent directory does not exist, so the write fails and the failure toast is
        // expected.
        shadowOf(activite).receiveResult(choix(), Activity.RESULT_OK,
                resultat(new File(dossier, "absent/sauvegarde.json")));
        assertEquals("La sauvegarde n’a pas pu être enregistrée.", ShadowToast.getTextOfLatestToast());

        // From here Robolectric resolves intents against registered activities, and nothing
        // handles the create-document intent, so starting the chooser fails.
        shadowOf(activite.getApplication()).checkActivities(true);
        appeler("enregistrer", "sauvegarde.json", "{}");
        assertEquals("Enregistrement impossible sur cet appareil.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imprime() throws Exception {
        appeler("imprimer", "<p>Papiers</p>");
        // Reads the activity's private off-screen WebView, which only exists after the call above.
        WebView page = ReflectionHelpers.getField(activite, "pageAImprimer");
        assertEquals("<p>Papiers</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // The page reports that it has loaded, as a real WebView does.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals("Home Papers", ServiceImpression.travail);
    }
}
