package acr.browser.lightning

import androidx.appcompat.app.AppCompatActivity

/**
 * The browser's main screen is not part of this code: a plain activity that the splash opens.
 */
class MainActivity : AppCompatActivity()
