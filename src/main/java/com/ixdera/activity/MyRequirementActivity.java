/*
 * Lists the entries that RequirementManager.getMyRequirement returns, in the same shape as the
 * exchange list. onCreate binds the views, stores the activity statically and sends the request;
 * the reply callback flattens the result object into a JSONArray and posts it to a Handler, which
 * builds the public static MyRequirementAdapter or shows the empty-text view. showPicture routes a
 * cached file name through the Handler to the list view tagged with it.
 */
package com.ixdera.activity;

import IMClient.managers.RequirementManager;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.adapter.MyRequirementAdapter;
import com.ixdera.application.PicturesCacheManager;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRequirementActivity extends FragmentActivity {
	private TextView tv_no_requirement;
	private ListView lv_content;
	/**
	 * Message codes the handler switches on; any other code is ignored.
	 */
	private final int SET_ADAPTER = 0;
	private final int SHOW_NO_REQUIREMENT = 1;
	private final int SHOW_PICTURE = 2;
	public static MyRequirementAdapter myRequirementAdapter;
	/**
	 * Static so the handler can hand this activity to the adapter; it is assigned before
	 * setAdapter sends the request.
	 */
	private static MyRequirementActivity activity;
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_ADAPTER:
				tv_no_requirement.setVisibility(View.GONE);
				JSONArray array = (JSONArray) msg.obj;
				// Every SET_ADAPTER message creates a fresh adapter and overwrites the static
				// myRequirementAdapter.
				myRequirementAdapter = new MyRequirementAdapter(activity, array);
				lv_content.setAdapter(myRequirementAdapter);
				break;
			case SHOW_NO_REQUIREMENT:
				tv_no_requirement.setVisibility(View.VISIBLE);
				break;
			// The view is looked up here on the list's own thread, where the row being laid out is
			// in the list.
			case SHOW_PICTURE:
				String fileName = msg.getData().getString("fileName");
				SimpleDraweeView imageView = (SimpleDraweeView) lv_content.findViewWithTag(fileName);
				String path = PicturesCacheManager
						.getCachedRequirePath(fileName);
				File file = new File(path);
				// No row tagged with the file name means no view to update, so the image is
				// dropped.
				if (imageView != null) {
					imageView.setImageURI(Uri.fromFile(file));
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_requirement);
		init();
		activity = this;
		try {
			setAdapter();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void init() {
		this.tv_no_requirement = (TextView) findViewById(R.id.tv_no_requirement);
		this.lv_content = (ListView) findViewById(R.id.lv_content);
	}

	private void setAdapter() throws JSONException {
		RequirementManager.getMyRequirement(new IMClient.UserHandler.Handler() {
			
			@Override
			public void handle(JSONObject jsonObj, SocketChannel channel) {
				try {
					// A missing or JSON-null result, an empty string or any two-character string
					// such as "{}" shows the empty-text view instead of a list.
					if (jsonObj.isNull("result")
							|| jsonObj.getString("result").length() == 0 || jsonObj
							.getString("result").length() == 2) {
						handler.sendEmptyMessage(SHOW_NO_REQUIREMENT);
					} else {
						String result = jsonObj.getString("result");
						// Each value of the result object becomes one list entry, in key iterator
						// order; the keys are discarded.
						JSONObject resultJson = new JSONObject(result);
						Iterator<String> keys = resultJson.keys();
						JSONArray array = new JSONArray();
						while (keys.hasNext()) {
							array.put(resultJson.getJSONObject(keys.next()));
						}
						Message msg = Message.obtain();
						msg.what = SET_ADAPTER;
						msg.obj = array;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					// Parse errors are only printed, and no message is posted, so the screen stays
					// as it was.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Wraps the tag in a Bundle under "fileName" so the view lookup happens on the handler's
	 * thread, not the caller's.
	 */
	public void showPicture(String tag) {
		Message msg = Message.obtain();
		msg.what = SHOW_PICTURE;
		Bundle bundle = new Bundle();
		bundle.putString("fileName", tag);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
