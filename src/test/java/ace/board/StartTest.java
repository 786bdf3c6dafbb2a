/*
 * Checks the first-run screens under Robolectric by comparing the first child of the activity's
 * content view, which each click replaces: the agreement scroll, then the guide scroll after view
 * 101, then the login layout after view 103.
 */
package ace.board;

import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsAgreementThenGuideThenLogin() {
		Ace ace = Host.start().get();
		ViewGroup content = ace.findViewById(android.R.id.content);
		assertSame(ace.agreementScroll, content.getChildAt(0));
		// With no saved file, the top 接受 leads through the guide, whose 退出 shows the login.
		ace.agreementScroll.findViewById(101).performClick();
		assertSame(ace.guideScroll, content.getChildAt(0));
		ace.guideScroll.findViewById(103).performClick();
		assertSame(ace.loginLayout, content.getChildAt(0));
	}
}
