// Stand-in: the support library's deprecated ActionBarActivity, dropped in 28.0.0, which the app's screens still extend.
package android.support.v7.app;

@Deprecated
public class ActionBarActivity extends AppCompatActivity {}
