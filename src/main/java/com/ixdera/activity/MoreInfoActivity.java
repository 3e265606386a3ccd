/*
 * Shows one user's profile, chosen by the "u_id" intent extra, from the JSON cached in
 * UsersInformation.user_infos: sex and rank icons, game id and server, per-mode win rates, up to
 * five hero images and a thumbnail. onCreate binds the views in init, fills them in initValue,
 * wires the tab and thumbnail clicks, then sets up the friend button for this user. The thumbnail
 * arrives through a GenericUtil callback that posts to a Handler, so the image is set on the
 * thread that created the activity. The two tab labels switch between the match-stats panel and
 * the ranked panel.
 */
package com.ixdera.activity;

import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.adapter.UserInfoAdapter;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.DelItemFragment;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreInfoActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImageView iv_sex, iv_rank_icon;
	private TextView tv_match_win_rate, tv_match_victory, tv_match_defeat,
			tv_luandou_win_rate, tv_luandou_victory, tv_luandou_defeat,
			tv_com_win_rate, tv_com_victory, tv_com_defeat,
			tv_rank_win_rate, tv_rank_victory, tv_rank_defeat, tv_gameId, tv_server,
			tv_rank_detail, tv_rank, tv_rank_click, tv_match_click,tv_add_friend;
	private SimpleDraweeView iv_game_thumbnail, iv_fre_hero_one, iv_fre_hero_two,
			iv_fre_hero_three, iv_fre_hero_four, iv_fre_hero_five;
	private LinearLayout ll_match_all, ll_rank_all, ll_match, ll_luandou,
			ll_computer;
	/**
	 * Id of the profile shown, read once from the intent; the thumbnail handler, the picture click
	 * and the friend button all key on it.
	 */
	private String user_id;
	/**
	 * Message code the thumbnail callback posts; handleMessage ignores every other code.
	 */
	private final int setThumbnail = 1;
	/**
	 * Built with no Looper argument, so it binds to the thread constructing the activity, and
	 * thumbnail updates posted from handle() run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case setThumbnail:
				// Reads the image from the cache file path PicturesCacheManager gives for user_id,
				// not from the message, which carries no data.
				iv_game_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(user_id))));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_info);
		// Read first because initValue, initAddFriend and the click handler all use this id.
		user_id = getIntent().getStringExtra("u_id");
		// Views must be bound before initValue and setListener touch them.
		init();
		// Wrapped on its own so that a missing required field stops filling the rest of the page
		// but still lets the listeners and the friend button be set up.
		try {
			initValue(user_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		setListener();
		try {
			initAddFriend(user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the picture screen for the same user, passing the id under the same "u_id" key
		// this activity reads.
		case R.id.iv_game_thumbnail:
			Intent picIntent = new Intent(this, ShowUserOnePicActivity.class);
			picIntent.putExtra("u_id", user_id);
			startActivity(picIntent);
			break;
		// Tab switch: shows only the ranked panel and gives its label the #EFEFEF background while
		// the other label goes back to #FFFFFF.
		case R.id.tv_rank_click:
			ll_match_all.setVisibility(View.GONE);
			ll_rank_all.setVisibility(View.VISIBLE);
			tv_match_click.setBackgroundColor(Color.parseColor("#FFFFFF"));
			tv_rank_click.setBackgroundColor(Color.parseColor("#EFEFEF"));
			break;
		// Mirror of the ranked case, restoring the match panel and its label highlight.
		case R.id.tv_match_click:
			ll_rank_all.setVisibility(View.GONE);
			ll_match_all.setVisibility(View.VISIBLE);
			tv_rank_click.setBackgroundColor(Color.parseColor("#FFFFFF"));
			tv_match_click.setBackgroundColor(Color.parseColor("#EFEFEF"));
			break;
		}
	}

	/**
	 * Only these three views use the activity as listener; tv_add_friend gets its own listeners in
	 * initAddFriend.
	 */
	private void setListener() {
		tv_match_click.setOnClickListener(this);
		tv_rank_click.setOnClickListener(this);
		iv_game_thumbnail.setOnClickListener(this);
	}

	private void init() {
		tv_gameId = (TextView) findViewById(R.id.tv_gameId);
		tv_server = (TextView) findViewById(R.id.tv_server);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		tv_rank_click = (TextView) findViewById(R.id.tv_rank_click);
		tv_match_click = (TextView) findViewById(R.id.tv_match_click);
		tv_match_win_rate = (TextView) findViewById(R.id.tv_match_win_rate);
		tv_match_victory = (TextView) findViewById(R.id.tv_match_victory);
		tv_match_defeat = (TextView) findViewById(R.id.tv_match_defeat);
		tv_luandou_win_rate = (TextView) findViewById(R.id.tv_luandou_win_rate);
		tv_luandou_victory = (TextView) findViewById(R.id.tv_luandou_victory);
		tv_luandou_defeat = (TextView) findViewById(R.id.tv_luandou_defeat);
		tv_com_win_rate = (TextView) findViewById(R.id.tv_com_win_rate);
		tv_com_victory = (TextView) findViewById(R.id.tv_com_victory);
		tv_com_defeat = (TextView) findViewById(R.id.tv_com_defeat);
		tv_rank_win_rate = (TextView) findViewById(R.id.tv_rank_win_rate);
		tv_rank_victory = (TextView) findViewById(R.id.tv_rank_victory);
		tv_rank_defeat = (TextView) findViewById(R.id.tv_rank_defeat);
		tv_rank_detail = (TextView) findViewById(R.id.tv_rank_detail);
		iv_rank_icon = (ImageView) findViewById(R.id.iv_rank_icon);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);

		iv_game_thumbnail = (SimpleDraweeView) findViewById(R.id.iv_game_thumbnail);
		iv_fre_hero_one = (SimpleDraweeView) findViewById(R.id.iv_fre_hero_one);
		iv_fre_hero_two = (SimpleDraweeView) findViewById(R.id.iv_fre_hero_two);
		iv_fre_hero_three = (SimpleDraweeView) findViewById(R.id.iv_fre_hero_three);
		iv_fre_hero_four = (SimpleDraweeView) findViewById(R.id.iv_fre_hero_four);
		iv_fre_hero_five = (SimpleDraweeView) findViewById(R.id.iv_fre_hero_five);

		ll_computer = (LinearLayout) findViewById(R.id.ll_computer);
		ll_match = (LinearLayout) findViewById(R.id.ll_match);
		ll_luandou = (LinearLayout) findViewById(R.id.ll_luandou);

		ll_match_all = (LinearLayout) findViewById(R.id.ll_match_all);
		ll_rank_all = (LinearLayout) findViewById(R.id.ll_rank_all);
		
		tv_add_friend = (TextView) findViewById(R.id.tv_add_friend);
	}
	
	/**
	 * Picks one of three states for tv_add_friend: hidden on the signed-in user's own profile, a
	 * delete action when user_id is in UserData.friends, otherwise an add action. The choice is
	 * made once here, and nothing in this class re-runs it after a delete or an invite.
	 */
	private void initAddFriend(final String user_id) throws JSONException{
		// equals is called on user_id, so the id from the intent must be non-null here.
		if(user_id.equals(UserData.user_id)){
			tv_add_friend.setVisibility(View.GONE);
		}else{
		if (GenericUtil.isExist(UserData.friends, user_id)) {
			tv_add_friend.setText("删除好友");
			tv_add_friend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The id goes in the arguments bundle under "u_id", and hasAdapter and
					// setArguments are called before show, since arguments have to be set before
					// the fragment is added.
					DelItemFragment fragmentDelete;
					fragmentDelete = new DelItemFragment();
					Bundle bundle = new Bundle();
					bundle.putString("u_id", user_id);
					fragmentDelete.hasAdapter(false);
					fragmentDelete.setArguments(bundle);
					fragmentDelete.setStyle(DialogFragment.STYLE_NORMAL,
							R.style.Translucent_Origin);
					fragmentDelete
							.show(getSupportFragmentManager(), "delete");
				}
			});
		}else{
			tv_add_friend.setText("加为好友");
			tv_add_friend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An invite is sent only when UserData.server is set; a null or empty value
					// shows a long centered toast instead.
					if (UserData.server == null || UserData.server.equals("")) {
						ToastUtil.showTextInCenter(MoreInfoActivity.this,
								"请先绑定召唤师资料", Toast.LENGTH_LONG);
					} else {
						try {
							// The short toast below is shown after this call whether or not it
							// threw a JSONException.
							RequestManager.sendInvite(user_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ToastUtil.showTextInCenter(MoreInfoActivity.this,
								"请求已发送", Toast.LENGTH_SHORT);
					}
				}
			});
		}}
		
	}

	/**
	 * Fills every stats view from the cached JSON for user_id. u_sex, gameId, server and level are
	 * read with getString, so a missing one throws out of this method before any text is set.
	 */
	private void initValue(String user_id) throws JSONException {
		JSONObject jsonObject = UsersInformation.user_infos.get(user_id);
		String sex = jsonObject.getString("u_sex");
		UserInfoAdapter.setSexIcon(iv_sex, sex);
		String gameId = jsonObject.getString("gameId");
		String server = jsonObject.getString("server");
		String level = jsonObject.getString("level");
		// Each mode block (match, luandou, computer) is optional: a missing key or an empty win
		// rate hides that mode's row instead of ending the whole method.
		try {
			String match_win_rate = jsonObject.getString("matchVictoryRate");
			String match_victory = jsonObject.getString("matchVictories");
			String match_defeat = jsonObject.getString("matchDefeats");
			// An empty win rate hides the row in the same way that a missing key does in the catch
			// below.
			if(match_win_rate == null || match_win_rate.equals("")){
				ll_match.setVisibility(View.GONE);
			}else{
			tv_match_win_rate.setText(match_win_rate);
			tv_match_defeat.setText(match_defeat);
			tv_match_victory.setText(match_victory);}
		} catch (JSONException e) {
			ll_match.setVisibility(View.GONE);
			e.printStackTrace(); 
		}
		try {
			String luandou_win_rate = jsonObject.getString("luandouVictoryRate");
			String luandou_victory = jsonObject.getString("luandouVictories");
			String luandou_defeat = jsonObject.getString("luandouDefeats");
			if(luandou_win_rate == null || luandou_win_rate.equals("")){
				ll_luandou.setVisibility(View.GONE);
			}else{
			tv_luandou_win_rate.setText(luandou_win_rate);
			tv_luandou_victory.setText(luandou_victory);
			tv_luandou_defeat.setText(luandou_defeat);}
		} catch (JSONException e) {
			ll_luandou.setVisibility(View.GONE);
			e.printStackTrace();
		}
		try {
			String com_win_rate = jsonObject.getString("computerVictoryRate");
			String com_victory = jsonObject.getString("computerVictories");
			String com_defeat = jsonObject.getString("computerDefeats");
			if(com_win_rate == null || com_win_rate.equals("")){
				ll_computer.setVisibility(View.GONE);
			}else{
			tv_com_win_rate.setText(com_win_rate);
			tv_com_victory.setText(com_victory);
			tv_com_defeat.setText(com_defeat);}
		} catch (JSONException e) {
			ll_computer.setVisibility(View.GONE);
			e.printStackTrace();
		}
		tv_server.setText(server);
		tv_gameId.setText(gameId);
		// The callback carries no image; it only posts setThumbnail so handleMessage reloads the
		// view from the cache file.
		GenericUtil.setThumbnail(user_id, iv_game_thumbnail, new IMClient.UserHandler.Handler() {
			
			@Override
			public void handle(JSONObject jsonObj, SocketChannel channel) {
				handler.sendEmptyMessage(setThumbnail);
			}
		});

		// Only a level string of exactly "30" reads the rank fields, and they are required there,
		// so a missing one throws out of initValue and skips the hero images below. Any other
		// level shows the level plus a suffix and blanks the four ranked text views.
		if (level.equals("30")) {
			String rank = jsonObject.getString("rank");
			String rankDetail = jsonObject.getString("rankDetail");
			String rankVictoryScore = jsonObject.getString("rankVictoryScore");
			// rank and rankDetail are joined with no separator; tv_rank_detail adds "/" and the
			// victory score, so rank "A", detail "2" and score "40" give "A2/40".
			tv_rank.setText(rank + rankDetail);
			UserInfoAdapter.setRankIcon(iv_rank_icon, rank);
			String rank_win_rate = jsonObject.getString("rankVictoryRate");
			String rank_victory = jsonObject.getString("rankVictories");
			String rank_defeat = jsonObject.getString("rankDefeats");
			tv_rank_win_rate.setText(rank_win_rate);
			tv_rank_victory.setText(rank_victory);
			tv_rank_defeat.setText(rank_defeat);
			tv_rank_detail
					.setText(rank + rankDetail + "/" + rankVictoryScore);
		} else {
			tv_rank.setText(level + "级");
			tv_rank_win_rate.setText("");
			tv_rank_victory.setText("");
			tv_rank_defeat.setText("");
			tv_rank_detail.setText("");
		}
		// Required: a missing freHerosSite throws, while an empty array sets no hero views.
		JSONArray freHerosSite = jsonObject.getJSONArray("freHerosSite");
		int length = 0;
		// Capped at five because there are five hero views: 7 entries show the first 5, and 3
		// entries fill views one to three and leave four and five untouched.
		if (freHerosSite.length() >= 5) {
			length = 5;
		} else if (freHerosSite.length() < 5) {
			length = freHerosSite.length();
		}
		// Index i maps to the i-th hero view, and each entry is parsed as a URI string.
		for (int i = 0; i < length; i++) {
			switch (i) {
			case 0:
				iv_fre_hero_one.setImageURI(Uri.parse(freHerosSite.getString(i)));
				break;
			case 1:
				iv_fre_hero_two.setImageURI(Uri.parse(freHerosSite.getString(i)));
				break;
			case 2:
				iv_fre_hero_three.setImageURI(Uri.parse(freHerosSite.getString(i)));
				break;
			case 3:
				iv_fre_hero_four.setImageURI(Uri.parse(freHerosSite.getString(i)));
				break;
			case 4:
				iv_fre_hero_five.setImageURI(Uri.parse(freHerosSite.getString(i)));
				break;
			}
		}
	}
}
