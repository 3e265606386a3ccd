/*
 * Submits feedback twice: first with nothing listening on the SMTP port, which must show "提交失败",
 * then with a GreenMail server on port 25 at Host.BIND. The single mail received must have the
 * body "user id :text" and the configured recipient. submitted() reads the LoadingFragment's text
 * for the waits.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixdera.activity.AdviceActivity;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.MainPage4;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

/** Feedback (AdviceActivity): a mail to the SMTP server that smtp.sina.com resolves to. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackMailReachesSmtpServerOrFails() throws Exception {
		Peer.login("14000001001", "pwd", "男").close();
		Host.startAndLogin("14000001001", "pwd");
		Host.click(R.id.rl_main_four);
		Host.click(Host.page(MainPage4.class).findViewById(R.id.rl_advice));
		assertTrue(Host.current instanceof AdviceActivity);
		Host.click(R.id.btn_save);
		assertTrue(Host.toasts().contains("提交内容不能为空"));

		Host.type(R.id.et_advice, "搜索太慢");
		Host.click(R.id.btn_save);
		// No SMTP server is listening yet, so the send must fail.
		assertTrue(Host.waitFor(() -> submitted().equals("提交失败"), 15000));
		// The fragment must be gone before the retry, or submitted() could still read the old
		// "提交失败".
		assertTrue(Host.waitFor(() -> Host.fragment("advice") == null, 5000));

		GreenMail smtp = new GreenMail(new ServerSetup(25, Host.BIND, ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("feedback.sender@mail.example", "YOUR_MAIL_PASSWORD");
		smtp.start();
		try {
			// The feedback text is still in the field, so it is not typed again.
			Host.click(R.id.btn_save);
			assertTrue(Host.waitFor(() -> submitted().equals("提交成功"), 15000));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			// The raw body is decoded from its transfer encoding and read as UTF-8.
			String text = new String(MimeUtility.decode(mails[0].getRawInputStream(), mails[0].getEncoding()).readAllBytes(), "UTF-8");
			assertEquals("14000001001 :搜索太慢", text);
			assertEquals("feedback.inbox@mail.example", mails[0].getAllRecipients()[0].toString());
		} finally {
			smtp.stop();
		}
	}

	/**
	 * Returns "" while the fragment is absent or its text view is not yet created, so the waits
	 * keep polling instead of throwing.
	 */
	private static String submitted() {
		LoadingFragment loading = Host.fragment("advice");
		return loading == null || loading.tv_text == null ? "" : loading.tv_text.getText().toString();
	}
}
