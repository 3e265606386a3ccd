package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import IMClient.core.UserData;

import com.ixdera.fragments.MainPage1;
import com.ixdera.fragments.MainPage4;

/** The search page (MainPage1): results are the bound users whose score matches the criteria. */
// the app's static state outlives a test, so the test that binds through the app runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class FindPlayersTest {

	static int shown(View page) {
		ListView list = page.findViewById(R.id.lv_content);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	@Test
	public void defaultSearchOnOpenThenLoadMore() throws Exception {
		for (int i = 0; i < 11; i++) {
			Peer.login("140000002" + (10 + i), "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		}
		Peer.login("14000000201", "pwd", "男").close();
		Host.startAndLogin("14000000201", "pwd");
		View page = Host.page(MainPage1.class);
		assertTrue(Host.waitFor(() -> shown(page) == 10, 15000));
		assertEquals("艾欧尼亚", ((TextView) page.findViewById(R.id.tv_server)).getText().toString());
		assertEquals("白银", ((TextView) page.findViewById(R.id.tv_rank)).getText().toString());
		assertTrue(Host.visibleTexts(page).contains("SilverFox"));

		ListView list = page.findViewById(R.id.lv_content);
		// the user flings to the end of the list, then pulls up
		for (int i = 0; i < 40; i++) {
			list.scrollListBy(200);
			Host.waitFor(() -> false, 20);
		}
		drag(list, 400, 100);
		assertTrue(Host.waitFor(() -> shown(page) == 11, 15000));
	}

	/** A finger drag on the list, from y0 to y1. */
	private static void drag(View view, int y0, int y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int y = y0; y >= y1; y -= 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y1, 0));
		Host.idle();
	}

	@Test
	public void filtersSearchTheirScore() throws Exception {
		// scores: 祖安 8 + 钻石 4 + 女 211; 1-19级 男 481 + 比尔吉沃特 20
		Peer.login("14000000221", "pwd", "女").bind("祖安", "DiamondMid", 8 + 4 + 211).close();
		Peer.login("14000000222", "pwd", "男").bind("比尔吉沃特", "Newbie", 481 + 20).close();
		Peer.login("14000000202", "pwd", "男").close();
		Host.startAndLogin("14000000202", "pwd");
		View page = Host.page(MainPage1.class);
		pick(page, R.id.tv_server, "祖安");
		pick(page, R.id.tv_rank, "钻石");
		pick(page, R.id.tv_sex, "女");
		Host.click(page.findViewById(R.id.tv_search_setting));
		assertTrue(Host.waitFor(() -> shown(page) == 1 && Host.visibleTexts(page).contains("DiamondMid"), 15000));

		pick(page, R.id.tv_level, "1-19级");
		assertEquals("无", ((TextView) page.findViewById(R.id.tv_rank)).getText().toString());
		pick(page, R.id.tv_server, "比尔吉沃特");
		pick(page, R.id.tv_sex, "男");
		Host.click(page.findViewById(R.id.tv_search_setting));
		assertTrue(Host.waitFor(() -> shown(page) == 1 && Host.visibleTexts(page).containsAll(java.util.Arrays.asList("Newbie", "18级")), 15000));

		pick(page, R.id.tv_sex, "女");
		Host.click(page.findViewById(R.id.tv_search_setting));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(page).contains("该条件下还未有玩家"), 15000));

		// a level-30 player without a rank, bound through the app, is found under rank 无
		bind("FlatThirty");
		pick(page, R.id.tv_level, "30级");
		pick(page, R.id.tv_rank, "无");
		pick(page, R.id.tv_server, "艾欧尼亚");
		pick(page, R.id.tv_sex, "男");
		Host.click(page.findViewById(R.id.tv_search_setting));
		assertTrue(Host.waitFor(() -> shown(page) == 1 && Host.visibleTexts(page).contains("FlatThirty"), 15000));
	}

	/** Binds gameId on 艾欧尼亚 through the me page, waits for the score sent, and returns to the search page. */
	static void bind(String gameId) throws Exception {
		Activity main = Host.current;
		Host.click(R.id.rl_main_four);
		Host.click(Host.page(MainPage4.class).findViewById(R.id.ll_myInfo));
		Host.click(R.id.tv_server);
		Host.click(Host.fragment("server").getView().findViewById(R.id.btn_confirm));
		Host.type(R.id.et_gameId, gameId);
		Host.click(R.id.btn_complete);
		assertTrue(Host.waitFor(() -> Host.current == main && Host.served("<- setScore u_id=" + UserData.user_id) == 1, 15000));
		Host.click(R.id.rl_main_one);
	}

	/** Opens a criterion's panel by its label and taps a choice. */
	static void pick(View page, int label, String choice) throws Exception {
		Host.click(page.findViewById(label));
		View panel = null;
		for (int id : new int[] {R.id.sv_lolserver, R.id.sv_lolrank, R.id.sv_lolsex, R.id.sv_lollevel}) {
			if (page.findViewById(id).getVisibility() == View.VISIBLE) {
				panel = page.findViewById(id);
			}
		}
		Host.click(Host.withText(panel, choice));
		assertEquals(choice, ((TextView) page.findViewById(label)).getText().toString());
	}
}
