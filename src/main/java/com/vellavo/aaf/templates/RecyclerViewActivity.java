package com.vellavo.aaf.templates;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.vellavo.aaf.R;
import com.vellavo.aaf.application.AAFActivity;
import com.vellavo.aaf.introduction.IntroductionHandler;

/**
 * Screen with a navigation drawer, a searchable list, a floating action button and a help text
 * shown while the list holds no more than its static items.
 */
public abstract class RecyclerViewActivity extends AAFActivity implements NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {

	protected DrawerLayout drawerLayout;
	protected NavigationView navigationView;
	protected RecyclerView recyclerView;
	protected FloatingActionButton floatingActionButton;
	protected View helpLayout;
	protected IntroductionHandler introductionHandler;
	/**
	 * The text typed in the action bar's search view, or null before any search.
	 */
	protected String searchQuery;

	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		drawerLayout = (DrawerLayout) findViewById(R.id.recyclerViewActivity_drawerLayout);
		navigationView = (NavigationView) findViewById(R.id.recyclerViewActivity_navigationView);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewActivity_recyclerView);
		floatingActionButton = (FloatingActionButton) findViewById(R.id.recyclerViewActivity_floatingActionButton);
		helpLayout = findViewById(R.id.recyclerViewActivity_helpLayout);
		introductionHandler = new IntroductionHandler(application);

		navigationView.setNavigationItemSelectedListener(this);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.recyclerViewActivity_openDrawer, R.string.recyclerViewActivity_closeDrawer);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerLayout.addDrawerListener(this);

		Configuration configuration = getResources().getConfiguration();
		recyclerView.setLayoutManager(getLayoutManager(configuration.smallestScreenWidthDp >= 600,
				configuration.orientation != Configuration.ORIENTATION_LANDSCAPE));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * The list is (re)loaded each time the activity comes back, so subclasses can finish their
	 * own onCreate before the first load.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(getMenuResourceId(), menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.recyclerViewActivityMenu_searchItem).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				refresh();
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the adapter on the first call and refreshes it after that. The floating button comes
	 * back, and the help shows while the list holds only its static items.
	 */
	public void refresh() {

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(createRecyclerViewAdapter());
		}
		else {
			((RecyclerViewAdapter<?>) recyclerView.getAdapter()).refresh();
		}

		setVisibilityWithAnimation(floatingActionButton, View.VISIBLE);
		setVisibilityWithAnimation(helpLayout, recyclerView.getAdapter().getItemCount() <= getStaticItemCount() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows a snackbar after delay ms. The duration is one of Snackbar's LENGTH_* values.
	 */
	public void scheduleSnackbar(final int messageId, final int duration, final int actionId, final View.OnClickListener listener, long delay) {

		recyclerView.postDelayed(new Runnable() {

			@Override
			public void run() {
				Snackbar.make(recyclerView, messageId, duration).setAction(actionId, listener).show();
			}
		}, delay);
	}

	/**
	 * Fades the view in or out when its visibility changes.
	 */
	public void setVisibilityWithAnimation(View view, int visibility) {

		if (view.getVisibility() != visibility) {
			view.startAnimation(AnimationUtils.loadAnimation(this,
					visibility == View.VISIBLE ? android.R.anim.fade_in : android.R.anim.fade_out));
			view.setVisibility(visibility);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		return false;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Do nothing.
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		// Do nothing.
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// Do nothing.
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// Do nothing.
	}

	public abstract int getMenuResourceId();

	public abstract RecyclerView.LayoutManager getLayoutManager(boolean isTablet, boolean isPortrait);

	public abstract RecyclerViewAdapter createRecyclerViewAdapter();

	/**
	 * Number of list items that are always there, whatever the data.
	 */
	public abstract int getStaticItemCount();

	public abstract void onFloatingActionButtonClick(View view);
}
