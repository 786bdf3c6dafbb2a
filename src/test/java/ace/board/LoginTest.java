/*
 * Covers the login screen and the acecon save file: the agreement and guide screens, field checks,
 * saving and reading back the login and eight setting digits, the remember box, and the clear and
 * show-password buttons. The expected strings show the save as password,server,account|settings.
 * Host.start(String) writes it before Ace starts, while Host.start() alone reads whatever an
 * earlier Ace in the same test saved. No stub server is started here, so teardown only clears the
 * address properties goodLoginSavesItAndConnects sets.
 */
package ace.board;

import static ace.board.Host.click;
import static ace.board.Host.saved;
import static ace.board.Host.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@After
	public void clearServer() {
		System.clearProperty("ace.server");
		System.clearProperty("ace.port");
	}

	@Test
	public void agreementAcceptShowsLoginOnceLoadedAndRejectFinishes() throws Exception {
		// n picks the first or the second 接受 and 拒绝 button in layout order, so both copies are
		// tested.
		for (int n = 0; n < 2; n++) {
			Ace ace = Host.start("pw1234,3,abc|00000000");
			click(ace.loginLayout, "用户条款", 0);
			assertSame(ace.agreementScroll, shown(ace));
			click(ace.agreementScroll, "接受", n);
			assertSame(ace.loginLayout, shown(ace));
			click(ace.loginLayout, "用户条款", 0);
			click(ace.agreementScroll, "拒绝", n);
			// isFinishing is true once finish() has been called.
			assertTrue(ace.isFinishing());
		}
	}

	@Test
	public void bottomAcceptLeadsToGuideWhenNothingWasSaved() {
		Ace ace = Host.start().get();
		// Index 1 is the second 接受 button; with no save file it leads to the guide rather than to
		// login.
		click(ace.agreementScroll, "接受", 1);
		assertSame(ace.guideScroll, shown(ace));
	}

	@Test
	public void helpShowsGuideAndBothExitsReturnToLoginWhileQuitFinishes() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00000000");
		for (int n = 0; n < 2; n++) {
			click(ace.loginLayout, "帮助", 0);
			assertSame(ace.guideScroll, shown(ace));
			click(ace.guideScroll, "退出", n);
			assertSame(ace.loginLayout, shown(ace));
		}
		click(ace.loginLayout, "退出", 0);
		assertTrue(ace.isFinishing());
	}

	@Test
	public void loginChecksEachFieldAndStaysOnLogin() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00000000");
		// Each row holds the account, password, server field and expected hint; the account also
		// serves as the failure message.
		String[][] cases = {
				{"ABCD", "secret1", "1", "账号中字母应为小写，已自动转换，请确认"},
				{"ab", "secret1", "1", "账号应为3至8位数字或小写字母"},
				{"ab_c", "secret1", "1", "账号应为3至8位数字或小写字母"},
				{"abcd", "12345", "1", "密码应为6至8位数字或字母，区分大小写"},
				{"abcd", "12345!", "1", "密码应为6至8位数字或字母，区分大小写"},
				{"abcd", "secret1", "0", "服务器编号须大于 0, 小于 11"},
				{"abcd", "secret1", "11", "服务器编号须大于 0, 小于 11"},
				{"abcd", "secret1", "", "服务器编号应为自然数"},
		};
		for (String[] c : cases) {
			ace.accountField.setText(c[0]);
			ace.passwordField.setText(c[1]);
			ace.serverField.setText(c[2]);
			click(ace.loginLayout, "登录", 0);
			assertEquals(c[0], c[3], ace.hintView.getText().toString());
			// Upper-case input is lowered in the field as well as reported in the hint.
			if (c[0].equals("ABCD")) {
				assertEquals("abcd", ace.accountField.getText().toString());
			}
			assertSame(ace.loginLayout, shown(ace));
		}
		// No failed attempt changes serverId from the saved 3.
		assertEquals(3, ace.serverId);
	}

	@Test
	public void goodLoginSavesItAndConnects() throws Exception {
		System.setProperty("ace.server", "127.0.0.1");
		System.setProperty("ace.port", "1");
		Ace ace = Host.start("pw1234,3,abc|00101000");
		ace.accountField.setText("newbie");
		ace.passwordField.setText("Secret1");
		ace.serverField.setText("2");
		click(ace.loginLayout, "登录", 0);
		assertSame(ace.gameLayout, shown(ace));
		// The typed values replace the saved login while the setting digits stay as they were.
		assertEquals("Secret1,2,newbie|00101000", saved());
	}

	@Test
	public void savedLoginAndSettingsAreReadBack() throws Exception {
		// The assertions match the eight digits in order: 1 gives false for sound and music and
		// true for fast move and avoid touch, then 2, 1, 2 and 3 are read as numbers.
		Ace ace = Host.start("pw1234,3,abc|11112123");
		assertSame(ace.loginLayout, shown(ace));
		assertEquals("abc", ace.accountField.getText().toString());
		assertEquals("pw1234", ace.passwordField.getText().toString());
		assertEquals("3", ace.serverField.getText().toString());
		assertTrue(ace.rememberBox.isChecked());
		assertFalse(ace.soundOn);
		assertFalse(ace.musicOn);
		assertTrue(ace.fastMoveOn);
		assertTrue(ace.avoidTouchOn);
		assertEquals(2, ace.orientationMode);
		assertEquals(1, ace.fontStep);
		assertEquals(2, ace.panelType);
		assertEquals(3, ace.vibrateMode);
	}

	@Test
	public void unreadableSavedFilesShowTheAgreement() throws Exception {
		// A missing comma, a server that is not a number and a setting that is not a digit each
		// make the save unreadable.
		for (String bad : new String[] {"nocomma", "pw,x,abc|00000000", "pw,3,abc|0000000x"}) {
			Ace ace = Host.start(bad);
			assertSame(bad, ace.agreementScroll, shown(ace));
		}
	}

	@Test
	public void rememberOffKeepsOnlyServerAndSettings() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00101000");
		// Clicking the checked box turns remember off and rewrites the save at once, keeping only
		// the server and settings.
		ace.rememberBox.performClick();
		assertEquals(",3,|00101000", saved());
		Ace again = Host.start().get();
		assertEquals("", again.accountField.getText().toString());
		assertFalse(again.rememberBox.isChecked());
		assertEquals("3", again.serverField.getText().toString());
	}

	@Test
	public void rememberOnWritesTheLoginOnlyWhenItChanged() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00101000");
		// Marker content shows whether the following clicks rewrite the file.
		ace.writeFile("acecon", "untouched".getBytes());
		ace.rememberBox.performClick();
		ace.rememberBox.performClick();
		// Turning remember off rewrote the file; turning it back on left that rewrite, as the
		// login had not changed.
		assertEquals(",3,|00101000", saved());
		ace.writeFile("acecon", "untouched".getBytes());
		ace.accountId = "other";
		ace.rememberBox.performClick();
		ace.rememberBox.performClick();
		// After accountId changes, turning remember on writes the full login with the new account.
		assertEquals("pw1234,3,other|00101000", saved());
	}

	@Test
	public void clearEmptiesTheFieldsAndTheSavedLogin() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00101000");
		click(ace.loginLayout, "清空", 0);
		assertEquals("", ace.accountField.getText().toString());
		assertEquals("", ace.passwordField.getText().toString());
		// Clearing leaves the save just as remember off does, keeping the server and settings.
		assertEquals(",3,|00101000", saved());
	}

	@Test
	public void showPasswordTogglesItsVisibility() throws Exception {
		Ace ace = Host.start("pw1234,3,abc|00000000");
		click(ace.loginLayout, "显示", 0);
		// Shown means only the visible-password variation, without TYPE_CLASS_TEXT; hidden brings
		// back the class flag with the password variation.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ace.passwordField.getInputType());
		click(ace.loginLayout, "显示", 0);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT,
				ace.passwordField.getInputType());
	}
}
