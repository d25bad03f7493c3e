package com.zalvavan.Facta.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.Client;
import com.zalvavan.Facta.Framework.ActiveReact;
import com.zalvavan.Facta.R;

import java.io.IOException;
import java.util.concurrent.Executor;

public class StartupActivity extends AppCompatActivity {

	private static String LOG_TAG = "StartupActivity";

	private AnimationDrawable animationLoading;
	private View loadingMask;
	private ImageView imageLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set content view
		setContentView(R.layout.activity_startup);

		Intent fromCreation = getIntent();
		if (fromCreation != null) {
			String action = fromCreation.getAction();
			Uri uri = fromCreation.getData();

			if (Intent.ACTION_VIEW.equals(action) && uri != null
					&& uri.toString().startsWith("facta://?arcode=")) {
				AppDelegate.targetArcode = uri.toString().substring(16);
			}
		}

		//set loading
		loadingMask = findViewById(R.id.loadingMask);
		imageLoading = findViewById(R.id.loading);
		imageLoading.setImageResource(R.drawable.loading);
		animationLoading = (AnimationDrawable) imageLoading.getDrawable();
		// The animation starts once and keeps running. hideLoading only toggles visibility, and
		// showLoading brings it back during each request.
		animationLoading.start();
		hideLoading();

		doStartup();
	}

	public void showLoading() {
		loadingMask.setVisibility(View.VISIBLE);
		imageLoading.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingMask.setVisibility(View.INVISIBLE);
		imageLoading.setVisibility(View.INVISIBLE);
	}

	public void doStartup() {
		doCheckVersion();
	}

	public void doCheckVersion() {
		// A startup screen that was left stops retrying.
		if (isDestroyed()) return;
		showLoading();

		/* ----- ASYNC function ----- */
		new CheckVersionApi(this).callApi();
		/* -------------------------- */
	}

	public void doCheckVersionFinish(int checkVersion) {

		Log.i(LOG_TAG, "> doCheckVersionFinish> checkVersion: " + checkVersion);

        // Codes 1, 2 and 3 all continue the same way: hide the spinner and fetch the client after
        // 1 second. Any other value, including 0 from a failed request, retries the version check
        // after 3 seconds with the spinner still shown.
        if(checkVersion == 1) {

		hideLoading();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doGetClient();
			}
		}, 1000);

        } else if (checkVersion == 2) {

		hideLoading();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doGetClient();
			}
		}, 1000);

		} else if(checkVersion == 3) {

		hideLoading();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doGetClient();
			}
		}, 1000);

		} else {

			Log.i(LOG_TAG, "ERROR: doCheckVersion");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doCheckVersion();
				}
			}, 3000);
		}

	}

	public void doGetClient() {

		if (isDestroyed()) return;
		// The presence of "auth", not its value, decides between fetching and creating.
		// doCreateClientFinish writes it only after a valid create.
		SharedPreferences sharedPreferences = getSharedPreferences("FactaPrefs", MODE_PRIVATE);
		if (sharedPreferences.contains("auth")) {
			String auth = sharedPreferences.getString("auth", "");
			showLoading();
			/* ----- ASYNC function ----- */
			new GetClientApi(StartupActivity.this, auth).callApi();
			/* -------------------------- */
		} else {
			showLoading();
			/* ----- ASYNC function ----- */
			new CreateClientApi(StartupActivity.this).callApi();
			/* -------------------------- */
		}

	}

	public void doGetClientFinish(Client client) {

		if(client != null) {

			Log.i(LOG_TAG, "success get client");

			AppDelegate app = ((AppDelegate) getApplicationContext());

			// The client is stored on the application so initActiveReact can read its auth,
			// clientid and isPush.
			app.client = client;

			hideLoading();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					initActiveReact();
				}
			}, 3000);

		} else {

			Log.i(LOG_TAG, "ERROR: doGetClient");
			// A null client retries this same step after 3 seconds, with the spinner left visible.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doGetClient();
				}
			}, 3000);

		}

	}

	public void doCreateClientFinish(String auth) {

		// A failed create (null when offline or refused, "0" after an exception, or empty) is not
		// saved. The retry then creates a client again because no auth is stored.
		if(auth != null && !auth.isEmpty() && !auth.equals("0")) {

			Log.i(LOG_TAG, "success create client");

			SharedPreferences sharedPreferences = getSharedPreferences("FactaPrefs", MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			sharedPreferencesEditor.putString("auth", auth);
			sharedPreferencesEditor.putBoolean("begin", true);
			// apply writes to disk in the background, but the in-memory preferences already hold
			// auth. doGetClient, three seconds later, therefore takes the fetch branch.
			sharedPreferencesEditor.apply();
			hideLoading();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doGetClient();
				}
			}, 3000);

		} else {

			Log.i(LOG_TAG, "ERROR: doCreateClient");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doGetClient();
				}
			}, 3000);

		}

	}

	public void initActiveReact() {

		AppDelegate app = (AppDelegate)getApplicationContext();

		// initClient follows construction and needs app.client, which doGetClientFinish set before
		// scheduling this method.
		app.activeReact = new ActiveReact(app, "YOUR_APP_KEY", app.getLang());
		app.activeReact.initClient(app.client.auth, app.client.clientid, app.client.isPush);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goToHomeView();
			}
		}, 100);

	}

	public void goToHomeView() {
		Intent intent = new Intent(StartupActivity.this, HomeActivity.class);
		startActivity(intent);
		// finish removes the startup screen, so pressing back from home does not return here.
		finish();
	}

	/* ---------- ASYNC ---------- */

	private class CreateClientApi {

		private StartupActivity myActivity = null;

		public CreateClientApi(StartupActivity activity) {
			this.myActivity = activity;
		}

		public void callApi() {
			Executor executor = AppDelegate.getExecutor();
			Handler handler = new Handler(Looper.getMainLooper());

			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Empty by default. An IOException replaces it with "0", which
					// doCreateClientFinish rejects.
					String result = "";

					try {

						result = API.clientCreate(myActivity, "YOUR_APP_KEY");

					} catch (IOException e) {
						result = "0";
						Log.i(LOG_TAG, "CreateClientApi > EXCEPTION > " + e.getMessage());
					}

					final String finalResult = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							myActivity.doCreateClientFinish(finalResult);
						}
					});
				}
			});
		}
	}

	private class GetClientApi {

		private StartupActivity myActivity = null;
		private String myAuth = "";

		public GetClientApi(StartupActivity activity, String auth) {
			this.myActivity = activity;
			this.myAuth = auth;
		}

		public void callApi() {
			Executor executor = AppDelegate.getExecutor();
			Handler handler = new Handler(Looper.getMainLooper());

			executor.execute(new Runnable() {
				@Override
				public void run() {
					Client result = null;

					try {

						// Stays null on IOException, which makes doGetClientFinish retry.
						result = API.clientGet(myActivity, "YOUR_APP_KEY", myAuth);

					} catch (IOException e) {
						Log.i(LOG_TAG, "GetClientApi > EXCEPTION > " + e.getMessage());
					}

					final Client finalResult = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							myActivity.doGetClientFinish(finalResult);
						}
					});
				}
			});
		}
	}

	private class CheckVersionApi {

        private StartupActivity myActivity = null;

        public CheckVersionApi(StartupActivity activity) {
            this.myActivity = activity;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String result = "";

                    try {
                        int checkVersion = API.checkAppVer(myActivity);
                        Log.i(LOG_TAG, "CheckVersionApi > checkVersion:" + checkVersion);
                        // The code travels as a string and is parsed back on the main thread. "0"
                        // after an exception falls into the retry branch of doCheckVersionFinish.
                        result = Integer.toString(checkVersion);
                    } catch (IOException e) {
                        result = "0";
                        Log.i(LOG_TAG, "CheckVersionApi > EXCEPTION: checkAppVer");
                    }

                    final String finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.doCheckVersionFinish(Integer.parseInt(finalResult));
                        }
                    });
                }
            });
        }
    }

}
