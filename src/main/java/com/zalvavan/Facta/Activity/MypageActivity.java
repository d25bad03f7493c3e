/*
 * Shows the list of AR games already loaded into app.activeReact, and lets the user open one,
 * delete one, or scan a QR code to start the AR view. onCreate localises the labels, wires the
 * buttons, binds mypageResult to the list adapter and fills it through refreshContent. A delete
 * starts in showConfirmDeleteDialog, which stores the target. It then passes through the confirm
 * panel and a background ArgameGetApi request to argameGetFinish, which removes local files and
 * the loaded entry and rebuilds the list. Both scan routes, camera and picked image, end in
 * parseQRCodeString, which opens ARFArV2Activity with the decoded text as "code".
 */
package com.zalvavan.Facta.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Config.Utility;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Helper.MypageResultAdapter;
import com.zalvavan.Facta.R;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MypageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private static String LOG_TAG = "MypageActivity";
	private Context context;
	private Resources resources;

	/**
	 * Rows backing the adapter. Each map holds targetValue, targetId, imageUrl, argameName,
	 * providerName and totalBytes. A single empty map stands for "no games" and is ignored by
	 * onItemClick.
	 */
	ArrayList<HashMap<String, Object>> mypageResult = new ArrayList<>();

	private MypageResultAdapter mypageResultAdapter;

	// Delete content
	private int targetDeleteArgameid = 0;
	/**
	 * Both delete targets are set together by showConfirmDeleteDialog. confirmDelete sends the
	 * code, and argameGetFinish falls back to the id only when the request returned null.
	 */
	private String targetDeleteArgameCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppDelegate app = (AppDelegate)getApplicationContext();

		// Any language other than "en" selects the "zh" locale. The resources from this context,
		// not the activity's own, supply every label set below.
		context = LocaleHelper.setLocale(this, (!app.getLang().equals("en") ? "zh" : "en"));
		resources = context.getResources();

		//set content view
		setContentView(R.layout.activity_mypage);

		//set text
		TextView confirmDeleteStatement = findViewById(R.id.confirm_delete_statement);
		confirmDeleteStatement.setText(resources.getString(R.string.argame_delete_confirm));

		Button cancelDeleteBtn = findViewById(R.id.cancel_delete_btn);
		cancelDeleteBtn.setText(resources.getString(R.string.general_cancel));

		Button confirmDeleteBtn = findViewById(R.id.confirm_delete_btn);
		confirmDeleteBtn.setText(resources.getString(R.string.general_confirm));

		Button scanScanBtn = findViewById(R.id.scan_scan_btn);
		scanScanBtn.setText(resources.getString(R.string.scan_scan));

		Button scanFileBtn = findViewById(R.id.scan_file_btn);
		scanFileBtn.setText(resources.getString(R.string.scan_file));

		//set button click listener
		RelativeLayout scanButton = findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showScanPanel();
			}
		});

		RelativeLayout homeButton = findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToHomeView();
			}
		});

		cancelDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideDeletePanel();
			}
		});

		confirmDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDelete();
			}
		});

		scanScanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goScanQRCode();
			}
		});

		scanFileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goChooseFile();
			}
		});

		RelativeLayout scanPanelMask = findViewById(R.id.scan_panel_mask);
		scanPanelMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideScanPanel();
			}
		});

		mypageResultAdapter = new MypageResultAdapter(this, resources, mypageResult);
		ListView contentResultList = findViewById(R.id.content_result_list);
		contentResultList.setAdapter(mypageResultAdapter);
		contentResultList.setOnItemClickListener(this);

		arriveMypage();
	}

	@Override
	public void onBackPressed() {}

	private void arriveMypage() {
		refreshContent();
	}

	/**
	 * Clearing and notifying first blanks the list at once. doRetrieveContent then refills
	 * mypageResult synchronously and notifies again.
	 */
	private void refreshContent() {

		mypageResult.clear();
		mypageResultAdapter.notifyDataSetChanged();

		doRetrieveContent();

	}

	private void doRetrieveContent() {

		AppDelegate app = (AppDelegate)getApplicationContext();
		// Picks the key read from each game's name JSON: "en" for English, otherwise "ct". This
		// differs from the "zh" locale code used for resources.
		String lang = "ct";

		if(app.getLang().equals("en")) {
			lang = "en";
		}

		// When this is null nothing is added, so the list stays empty without the placeholder row.
		ArrayList<HashMap<String, String>> loadedArgamesList = app.activeReact.getLoadedArgames();

		if(loadedArgamesList != null) {
			try {
				if (loadedArgamesList.size() > 0) {

					for (int i = 0; i < loadedArgamesList.size(); i++) {
						HashMap<String, Object> newItem = new HashMap();

						HashMap<String, String> loadedArgame = loadedArgamesList.get(i);

						// The name field is a JSON object keyed by language, and an empty entry
						// falls back to the other language: {"ct":"","en":"X"} with lang "ct"
						// gives "X". A missing key throws JSONException, which ends the loop
						// silently but keeps the rows already added.
						JSONObject argameNameObject = new JSONObject(loadedArgame.get("name"));
						String argameName = argameNameObject.getString(lang);
						if (argameName.isEmpty()) {
							if (lang.equals("ct")) {
								argameName = argameNameObject.getString("en");
							} else if (lang.equals("en")) {
								argameName = argameNameObject.getString("ct");
							}
						}

						newItem.put("targetValue", loadedArgame.get("code"));
						newItem.put("targetId", loadedArgame.get("argameid"));
						newItem.put("imageUrl", loadedArgame.get("icon"));
						newItem.put("argameName", argameName);
						newItem.put("providerName", loadedArgame.get("providerName"));
						newItem.put("totalBytes", loadedArgame.get("totalBytes"));

						mypageResult.add(newItem);
					}

				} else {
					// mypageResult was just cleared by refreshContent, so this adds exactly one
					// empty map as the placeholder row.
					if (mypageResult.size() == 0) {
						HashMap<String, Object> mypageEmptyItem = new HashMap();
						mypageResult.add(mypageEmptyItem);
					}
				}
			} catch (JSONException e) {
			}
		}

		mypageResultAdapter.notifyDataSetChanged();

	}

	private void goToHomeView() {
		Intent intent = new Intent(MypageActivity.this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity and drops the activities
		// above it instead of stacking a new copy. The zero transitions switch screens without
		// animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void goToDetailView(String code) {

		Intent intent = new Intent(MypageActivity.this, DetailActivity.class);
		intent.putExtra("code", code);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_to_1, R.anim.slide_to_2);

	}

	/**
	 * Records which game to delete before revealing the confirm panel; the panel's confirm button
	 * later reads these fields through confirmDelete.
	 */
	public void showConfirmDeleteDialog(int targetDeleteArgameid, String targetDeleteArgameCode) {

		this.targetDeleteArgameid = targetDeleteArgameid;
		this.targetDeleteArgameCode = targetDeleteArgameCode;
		showDeletePanel();

	}

	private void showDeletePanel() {

		final ConstraintLayout deletePanel = findViewById(R.id.confirm_delete_panel);

		deletePanel.setVisibility(View.VISIBLE);
		// Slides the panel up over 150 ms, from one panel height below its place to its place.
		// hideDeletePanel plays the reverse after setting GONE.
		TranslateAnimation animate = new TranslateAnimation(0, 0, deletePanel.getHeight(),0);
		animate.setDuration(150);
		deletePanel.startAnimation(animate);

	}

	private void hideDeletePanel() {

		final ConstraintLayout deletePanel = findViewById(R.id.confirm_delete_panel);

		deletePanel.setVisibility(View.GONE);
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, deletePanel.getHeight());
		animate.setDuration(150);
		deletePanel.startAnimation(animate);

	}

	private void confirmDelete() {

		Log.i(LOG_TAG, "confirm delete here");

		// With no code the request is skipped and the panel just closes.
		if(!this.targetDeleteArgameCode.isEmpty()) {
			AppDelegate app = (AppDelegate)getApplicationContext();
			// The reply comes back on the main thread to argameGetFinish.
			new ArgameGetApi(MypageActivity.this, "YOUR_APP_KEY", app.activeReact.client.auth, this.targetDeleteArgameCode).callApi();
		}

		hideDeletePanel();
	}

	public void argameGetFinish(JSONObject data) {

		AppDelegate app = (AppDelegate)getApplicationContext();

		if(data != null) {
			try {
				// Each entry in "arnodes" names a folder, files/arnodes/<arnodeid>/, which is
				// deleted recursively. The game is then dropped from the loaded list by the
				// argameid in the reply. A JSONException part way through leaves the game listed,
				// though the list is still refreshed.
				JSONArray dataJsonArray = data.getJSONArray("arnodes");
				for(int i = 0; i < dataJsonArray.length(); i++) {
					JSONObject jsonObject = dataJsonArray.getJSONObject(i);
					String arnodesPath = getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + jsonObject.getString("arnodeid") + "/";
					Utility.deleteRecursive(new File(arnodesPath));
				}

				JSONObject argame = data.getJSONObject("Argame");

				app.activeReact.removeLoadedArgame(argame.getInt("argameid"));
			} catch (JSONException e) {
			}
		} else {
			// A null reply, meaning the request failed, removes the entry by the stored id without
			// deleting any files.
			app.activeReact.removeLoadedArgame(this.targetDeleteArgameid);
		}

		refreshContent();

	}

	private void showScanPanel() {

		ConstraintLayout scanPanelContainer = findViewById(R.id.scan_panel);
		scanPanelContainer.setVisibility(View.VISIBLE);

		TranslateAnimation animate = new TranslateAnimation(0, 0, scanPanelContainer.getHeight(),0);
		animate.setDuration(150);
		scanPanelContainer.startAnimation(animate);

	}

	private void hideScanPanel() {

		ConstraintLayout scanPanelContainer = findViewById(R.id.scan_panel);
		scanPanelContainer.setVisibility(View.GONE);

		TranslateAnimation animate = new TranslateAnimation(0, 0, 0, scanPanelContainer.getHeight());
		animate.setDuration(150);
		scanPanelContainer.startAnimation(animate);

	}

	private void goScanQRCode() {
		hideScanPanel();
		doScanQRCode();
	}

	private void goChooseFile() {
		hideScanPanel();

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
		chooseFileActivityResultLauncher.launch(intent);
	}

	/**
	 * Registered in a field initializer so it exists before the activity starts, which the
	 * activity result API requires.
	 */
	ActivityResultLauncher<Intent> chooseFileActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						Uri outputUri = data.getData();
						try {
							ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), outputUri);
							Bitmap bitmap = ImageDecoder.decodeBitmap(source);

							// ImageDecoder may return a hardware bitmap whose pixels cannot be
							// read. Copying to RGBA_F16 gives a mutable bitmap the QR reader can
							// scan.
							Bitmap softwareBitmap = bitmap.copy(Bitmap.Config.RGBA_F16, true);
							String contents = Utility.scanQRImage(softwareBitmap);

							// Null or empty text means no QR code was found, so an alert is shown.
							// An IOException while decoding is swallowed with no message.
							if(contents != null && !contents.isEmpty()) {
								parseQRCodeString(contents);
							} else {
								AlertDialog alertDialog = new AlertDialog.Builder(MypageActivity.this).create();
								alertDialog.setMessage(resources.getString(R.string.scan_qr_file_invalid));
								alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								alertDialog.show();
							}

						} catch (IOException e) { }
					}
				}
			});

	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(
			new ScanContract(),
			result -> {
				// getContents is null when the scan is cancelled, and then nothing happens.
				if (result.getContents() != null) {
					parseQRCodeString(result.getContents());
				}
			});

	private void doScanQRCode() {

		ScanOptions options = new ScanOptions();
		// Only QR codes are accepted, from camera 0, without the beep. setBarcodeImageEnabled also
		// asks the scanner to return the captured image.
		options.setDesiredBarcodeFormats("QR_CODE");
		options.setPrompt(resources.getString(R.string.scan_qr_notice)); //display of text on the scanner screen
		options.setCameraId(0);
		options.setBeepEnabled(false);
		options.setBarcodeImageEnabled(true);
		options.setOrientationLocked(true); //scanner always stays in vertical position
		barcodeLauncher.launch(options);

	}

	private void parseQRCodeString(String stringValue) {

		Log.i(LOG_TAG, ">> parseQRCodeString called");

		Log.i(LOG_TAG, ">> stringValue: " + stringValue);
		goToArView(stringValue);
	}

	private void goToArView(String code) {
		Intent intent = new Intent(this, ARFArV2Activity.class);
		intent.putExtra("code", code);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		if (l.getId() == R.id.content_result_list) {

			// position indexes mypageResult directly. The empty placeholder map is skipped, so
			// tapping it does nothing.
			HashMap<String, Object> argameItem = mypageResult.get(position);
			if (argameItem != null && !argameItem.isEmpty()) {
				goToDetailView((String) argameItem.get("targetValue"));
			}

		}

	}

	/* ---------- ASYNC ---------- */

	private class ArgameGetApi {

		private MypageActivity myActivity = null;
		private String myAppKey = "";
		private String myAuth = "";
		private String myCode = "";

		public ArgameGetApi(MypageActivity activity, String appKey, String auth, String code) {
			this.myActivity = activity;
			this.myAppKey = appKey;
			this.myAuth = auth;
			this.myCode = code;
		}

		/**
		 * Runs API.argameGet on the shared executor, then posts the result back to the main looper
		 * so argameGetFinish runs on the UI thread. The result is null after an IOException.
		 */
		public void callApi() {
			Executor executor = AppDelegate.getExecutor();
			Handler handler = new Handler(Looper.getMainLooper());

			executor.execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = null;

					try {

						result = API.argameGet(myActivity, myAppKey, myAuth, myCode);

					} catch (IOException e) {
						Log.i(LOG_TAG, "ArgameGetApi > EXCEPTION > " + e.getMessage());
					}

					final JSONObject finalResult = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							myActivity.argameGetFinish(finalResult);
						}
					});
				}
			});
		}
	}

}
