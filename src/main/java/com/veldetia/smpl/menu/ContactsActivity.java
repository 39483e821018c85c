/*
 * Shows customer service contact options: email, phone, and Facebook, Twitter and Instagram follow
 * rows. Every text and link part comes from ConfigReader, and any row whose entry is not available
 * is hidden, along with its section header when the whole section is empty. Each row's click
 * builds an intent. Email and dial failures show a toast, while Facebook and Instagram failures
 * open the web page in a browser instead. Start and stop post paired analytics events, and
 * DialogHelper is attached while the activity is resumed.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.interaction.InteractionModels;

import org.greenrobot.eventbus.EventBus;

import lk.digimore.fwd.smpl.R;

public class ContactsActivity extends AppCompatActivity
{
	/**
	 * Supplies the displayed texts and the link parts, and decides which rows are shown.
	 */
	private ConfigReader featureConfig;

	/**
	 * These are fields because the click listeners read their current text at click time rather
	 * than a copy taken when the listener was built.
	 */
	private TextView numberView;
	private TextView emailView;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		// From Lollipop on, the window draws the system bar backgrounds itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		featureConfig = ConfigReader.getInstance(this);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_contacts_toolbar);
		toolbar.setTitle(R.string.action_contacts);
		setSupportActionBar(toolbar);

		TextView secondaryMessageHoursTextView = (TextView)findViewById(R.id.text_view_activity_contacts_secondary_msg_hours);

		RelativeLayout primaryRelativeLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_contacts_primary);
		// This listener is set before emailView is assigned at 433. That works because emailView
		// is only read on a click, after onCreate has finished.
		primaryRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The message/rfc822 type limits the chooser to email-capable apps. The recipient
				// is the address shown on screen.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailView.getText().toString() } );
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_contacts_customer_service_email_subject) );
				try
				{
					startActivity(Intent.createChooser(intent, getString(R.string.text_contacts_customer_service_email_chooser_msg)));
				}
				catch (final Exception emailIntentException)
				{
					Toast.makeText(ContactsActivity.this, getString(R.string.text_contacts_customer_service_email_chooser_failure), Toast.LENGTH_SHORT).show();
				}
			}
		});
		emailView = (TextView)findViewById(R.id.text_view_activity_contacts_primary_msg);

		RelativeLayout secondaryRelativeLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_contacts_secondary);
		secondaryRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final Intent intent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call, so no call permission is needed.
				intent.setData(Uri.parse("tel:" + numberView.getText().toString()));
				try
				{
					startActivity(intent);
				}
				catch (final Exception dialerIntentException)
				{
					Toast.makeText(ContactsActivity.this, getString(R.string.text_contacts_customer_service_number_chooser_failure), Toast.LENGTH_SHORT).show();
				}
			}
		});
		numberView = (TextView)findViewById(R.id.text_view_activity_contacts_secondary_msg_number);

		RelativeLayout followPrimaryRelativeLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_contacts_follow_primary);
		followPrimaryRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					final Uri facebookUri;

				    // getPackageInfo throws NameNotFoundException when the Facebook app is not
				    // installed, which sends control to the browser fallback. Versions at or above
				    // the threshold get a facewebmodal link wrapping the web page URL, and older
				    // ones get a page-id link.
				    if (ContactsActivity.this.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850)
				    {
				    	facebookUri = Uri.parse("fb://facewebmodal/" + "f?href=" + "https://www.facebook.com/pages/" + (String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook_page_name, ConfigReader.ResourceType.string) +
				    			"/" + (String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigReader.ResourceType.string));
				    }
				    else
				    {
				    	facebookUri = Uri.parse("fb://page/" + (String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigReader.ResourceType.string));
				    }

				    startActivity(new Intent(Intent.ACTION_VIEW, facebookUri));
				}
				catch (final Exception facebookIntentException)
				{
				    final Uri openFacebookInBrowser = Uri.parse("https://www.facebook.com/pages/" + (String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook_page_name, ConfigReader.ResourceType.string) + "/" +
				    		(String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigReader.ResourceType.string));
					startActivity(new Intent(Intent.ACTION_VIEW, openFacebookInBrowser));
				}
			}
		});
		TextView followPrimaryTextView = (TextView)findViewById(R.id.text_view_activity_contacts_follow_primary_msg);

		RelativeLayout followSecondaryRelativeLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_contacts_follow_secondary);
		followSecondaryRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://twitter.com/intent/follow?screen_name=" +
						(String)featureConfig.getValue(R.string.text_contacts_customer_service_twitter_user, ConfigReader.ResourceType.string)));
				startActivity(intent);
			}
		});
		TextView followSecondaryTextView = (TextView)findViewById(R.id.text_view_activity_contacts_follow_secondary_msg);

		RelativeLayout followTertiaryRelativeLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_contacts_follow_tertiary);
		followTertiaryRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final String instagramUser = (String)featureConfig.getValue(R.string.text_contacts_customer_service_instagram_user, ConfigReader.ResourceType.string);
				final Uri instagramUri = Uri.parse("https://instagram.com/_u/" + instagramUser);
				final Intent intent = new Intent(Intent.ACTION_VIEW, instagramUri);

				try
				{
					// Prefer the Instagram app, fall back to the web profile
					intent.setPackage("com.instagram.android");
					// Because the package is fixed, startActivity throws when the Instagram app is
					// absent, and the catch then opens the browser URL.
					startActivity(intent);
				}
				catch (final Exception intentException)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + instagramUser)));
				}
			}
		});
		TextView followTertiaryTextView = (TextView)findViewById(R.id.text_view_activity_contacts_follow_tertiary_msg);

		// Texts are filled in for every row, including rows that are hidden below.
		secondaryMessageHoursTextView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_hours, ConfigReader.ResourceType.string));

		emailView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_email, ConfigReader.ResourceType.string));
		numberView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_number, ConfigReader.ResourceType.string));
		followPrimaryTextView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_facebook, ConfigReader.ResourceType.string));
		followSecondaryTextView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_twitter, ConfigReader.ResourceType.string));
		followTertiaryTextView.setText((String)featureConfig.getValue(R.string.text_contacts_customer_service_instagram, ConfigReader.ResourceType.string));

		// Hide the contact means that are not configured
		boolean hasEmail = featureConfig.isAvailable(R.string.text_contacts_customer_service_email);
		if (!hasEmail) primaryRelativeLayout.setVisibility(View.GONE);

		boolean hasNumber = featureConfig.isAvailable(R.string.text_contacts_customer_service_number);
		if (!hasNumber) secondaryRelativeLayout.setVisibility(View.GONE);

		// The contacts header is hidden only when both the email row and the phone row are hidden.
		if (!hasEmail && !hasNumber)
		{
			View headerContacts = findViewById(R.id.text_view_activity_contacts_header_contacts);
			headerContacts.setVisibility(View.GONE);
		}

		boolean hasFacebook = featureConfig.isAvailable(R.string.text_contacts_customer_service_facebook);
		if (!hasFacebook) followPrimaryRelativeLayout.setVisibility(View.GONE);

		boolean hasTwitter = featureConfig.isAvailable(R.string.text_contacts_customer_service_twitter);
		if (!hasTwitter) followSecondaryRelativeLayout.setVisibility(View.GONE);

		boolean hasInstagram = featureConfig.isAvailable(R.string.text_contacts_customer_service_instagram);
		if (!hasInstagram) followTertiaryRelativeLayout.setVisibility(View.GONE);

		// The follow header is hidden only when all three social rows are hidden.
		if (!hasFacebook && !hasTwitter && !hasInstagram)
		{
			View headerFollow = findViewById(R.id.text_view_activity_contacts_header_follow);
			headerFollow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with the OUT event posted in onStop.
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_CONTACTS_IN));
	}
	
	@Override
	protected final void onResumeFragments()
	{
		super.onResumeFragments();
		// Attaches once fragments have resumed. Together with the detach in onPause, this keeps
		// the helper attached only while the activity is in the foreground.
		DialogHelper.getInstance(this);
		DialogHelper.attach(this);
	}

	@Override
	protected void onPause()
	{
		DialogHelper.getInstance(this);
		DialogHelper.detach(this);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// The event is posted before super.onStop runs.
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_CONTACTS_OUT));
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		DialogHelper.getInstance(this);
		// Detaches again on destroy, covering any path that reaches here while still attached.
		DialogHelper.detach(this);
		super.onDestroy();
	}
}
