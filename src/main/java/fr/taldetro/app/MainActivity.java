/*
 * Lets the web page inside the Capacitor bridge save a text file and print HTML through Android.
 * onCreate exposes a Pont object to the page under the name TaldeTroAndroid. A save stores the
 * text in a field and opens the system "create document" picker. onActivityResult then reads that
 * field and writes the text as UTF-8 to the chosen location. A print loads the HTML into an
 * off-screen WebView and sends it to the print service once the page has loaded.
 */
package fr.taldetro.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Expose à la page une interface JavaScript (TaldeTroAndroid) pour
 * « enregistrer la sauvegarde » et « imprimer ».
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code that links the picker's result back to onActivityResult, which ignores results
     * carrying any other code.
     */
    private static final int ENREGISTRER = 4801;

    /**
     * Text waiting for a destination, set by enregistrer and consumed once by onActivityResult; a
     * second save before the result arrives overwrites the first.
     */
    private String aEnregistrer;
    /**
     * Keeps the off-screen page referenced while it loads; each print call replaces it.
     */
    private WebView pageAImprimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets up the bridge whose WebView is used here.
        getBridge().getWebView().addJavascriptInterface(new Pont(), "TaldeTroAndroid");
    }

    /** Au retour du sélecteur « Enregistrer sous… ». */
    @Override
    protected void onActivityResult(int code, int resultat, Intent data) {
        super.onActivityResult(code, resultat, data);
        if (code != ENREGISTRER) return;
        String contenu = aEnregistrer;
        // The pending text is cleared before the checks, so a cancelled or failed pick cannot leak
        // it into a later result.
        aEnregistrer = null;
        Uri fichier = data == null ? null : data.getData();
        // A cancelled picker or missing URI ends silently, with no message.
        if (resultat == RESULT_OK && fichier != null && contenu != null) {
            try (OutputStream sortie = getContentResolver().openOutputStream(fichier)) {
                sortie.write(contenu.getBytes(StandardCharsets.UTF_8));
                dire("Sauvegarde enregistrée.");
            } catch (Exception erreur) {
                dire("La sauvegarde n’a pas pu être enregistrée.");
            }
        }
    }

    private void dire(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Le pont appelé depuis la page : window.TaldeTroAndroid.enregistrer(...) / .imprimer(...). */
    private class Pont {
        @JavascriptInterface
        public void enregistrer(String nomFichier, String contenu) {
            // JavaScript interface methods are not called on the main thread, so the field update
            // and the activity launch are moved onto the UI thread.
            runOnUiThread(() -> {
                aEnregistrer = contenu;
                Intent choix = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, nomFichier);
                try {
                    startActivityForResult(choix, ENREGISTRER);
                } catch (ActivityNotFoundException introuvable) {
                    dire("Enregistrement impossible sur cet appareil.");
                }
            });
        }

        @JavascriptInterface
        public void imprimer(String html) {
            runOnUiThread(() -> {
                // Charge le HTML dans une page hors écran, puis la fait imprimer par Android.
                pageAImprimer = new WebView(MainActivity.this);
                pageAImprimer.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView vue, String url) {
                        // Printing waits for onPageFinished so the adapter is built from the fully
                        // loaded HTML.
                        PrintManager imprimante =
                                (PrintManager) getSystemService(PRINT_SERVICE);
                        imprimante.print("Home Papers",
                                vue.createPrintDocumentAdapter("Home Papers"),
                                new PrintAttributes.Builder().build());
                    }
                });
                pageAImprimer.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            });
        }
    }
}
