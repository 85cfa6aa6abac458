// Stand-in for the app's main activity, which hosts the app's web pages and is not in this project:
// it only receives the "welribex.plugin.masterpasslightbox.CLOSE" intent that QkrActivity starts.
package br.com.belrelia.enterprise.degust.appconsumidor.bobs;

import android.app.Activity;

public class MainActivity extends Activity {
}
