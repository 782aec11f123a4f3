/*
 * Hosts the app's navigation graph behind a toolbar and a side drawer, but only once an API token
 * is stored in prefs; without one it hands over to LoginActivity and closes. onCreate builds the
 * toolbar, the drawer menu and the profile button in that order. The destination listener added in
 * connectToolbarWithNavigation rewires the toolbar's navigation button on every destination
 * change: on the home destination it rebuilds the drawer toggle and opens the drawer, elsewhere it
 * shows an up arrow that calls navigateUp. The title, logo and profile button visibility also
 * follow the current destination.
 */
package io.myproxy.myopenproxy.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.utils.Constants.PREF_API_TOKEN
import io.myproxy.myopenproxy.utils.prefs
import org.jetbrains.anko.intentFor

class MainActivity : BaseActivityWithVpnAndSshServices() {
    /**
     * Replaced on every setupSideMenuDrawer call; isInitialized tells the first call apart from
     * later ones.
     */
    lateinit var drawerToggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Without a saved API token the user has to log in first
        if (prefs.getString(PREF_API_TOKEN, null) == null) {
            startActivity(intentFor<LoginActivity>())
            finish()
            // The early return keeps the toolbar and navigation setup from running on an activity
            // that is already finishing.
            return
        }
        setupToolbar()
        setupNavigationDrawer()
        setClickListeners()
    }

    /**
     * Instead of updating this instance, it finishes it and starts the delivered intent again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finish()
        startActivity(intent)
    }

    private fun setClickListeners() {
        findViewById<ImageButton>(R.id.btnProfile).setOnClickListener {
            findNavController(R.id.nav_host_fragment).navigate(
                R.id.action_to_profileFragment
            )
        }
    }

    private fun setupToolbar() {

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Runs before the destination listener is added, so the toggle already exists when the
        // listener first fires for the current destination and calls setupSideMenuDrawer again.
        setupSideMenuDrawer()
        connectToolbarWithNavigation()

        Glide.with(this).load(R.drawable.ic_logo).into(findViewById<ImageView>(R.id.ivLogo))

    }

    fun setupSideMenuDrawer() {
        // The toggle from an earlier call is dropped, so listeners don't pile up on the drawer.
        if (::drawerToggle.isInitialized) findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(drawerToggle)
        drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawerLayout),
            findViewById<MaterialToolbar>(R.id.toolbar),
            R.string.open_drawer,
            R.string.close_drawer
        )
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)
        // Matches the toolbar indicator to the drawer's current open or closed state.
        drawerToggle.syncState()

    }


    private fun connectToolbarWithNavigation() {
        val navController = findNavController(R.id.nav_host_fragment)
        // The lambda's navController parameter shadows the outer one; both refer to the same
        // controller.
        navController.addOnDestinationChangedListener { navController, destination, bundle ->
            when (destination.id) {
                R.id.homeFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    // Rebuilding the toggle puts the drawer indicator back after another screen
                    // switched on the up arrow.
                    setupSideMenuDrawer()

                    // Replaces whatever click handler the toolbar had, so on home the button
                    // always opens the drawer from the start edge.
                    findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
                        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
                    }

                }
                else -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    // Off home the same button navigates up instead of opening the drawer.
                    findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
                        navController.navigateUp()
                    }
                }
            }
            findViewById<TextView>(R.id.tvTitle).visibility =
                if (destination.id == R.id.homeFragment) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.ivLogo).visibility =
                if (destination.id == R.id.homeFragment) View.VISIBLE else View.GONE
            // The profile button is hidden on the profile, profile edit and settings screens and
            // shown everywhere else.
            findViewById<ImageButton>(R.id.btnProfile).visibility = if (destination.id == R.id.profileFragment || destination.id == R.id.profileEditFragment || destination.id == R.id.settingsFragment
            ) View.GONE else View.VISIBLE
        }
    }

    private fun setupNavigationDrawer() {
        val navController = findNavController(R.id.nav_host_fragment)
        val appBarConfiguration = AppBarConfiguration.Builder(
            navController.graph
        )
            .setDrawerLayout(findViewById(R.id.drawerLayout))
            .setFallbackOnNavigateUpListener { false }
            .build()
        findViewById<NavigationView>(R.id.navigationView).setupWithNavController(navController)

        // Set after setupWithNavController, this listener replaces the item handling that call
        // installed, so menu items navigate through the explicit actions below.
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_home -> {
                    // Navigation is skipped when the target is already the current destination, so
                    // the same screen is not pushed twice.
                    if (navController.currentDestination?.id != R.id.homeFragment) {
                        navController.navigate(R.id.action_to_homeFragment)
                    }
                }
                R.id.menu_profile -> {
                    if (navController.currentDestination?.id != R.id.profileFragment) {
                        navController.navigate(R.id.action_to_profileFragment)
                    }
                }
                R.id.menu_about -> {
                    if (navController.currentDestination?.id != R.id.aboutFragment) {
                        navController.navigate(R.id.action_to_aboutFragment)
                    }
                }
                R.id.menu_settings -> {
                    if (navController.currentDestination?.id != R.id.settingsFragment) {
                        navController.navigate(R.id.action_to_settingsFragment)
                    }
                }

            }
            // The drawer closes for every selected item, including ids no branch matches.
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
            // Returning true marks the tapped item as selected.
            true
        }
    }


}
