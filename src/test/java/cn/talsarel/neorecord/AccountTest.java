/*
 * Drives the account screens under Robolectric: login, registration, password recovery, password
 * change, feedback, logout and exit. Results are checked in the "NeoBaby" preferences, in
 * content-provider rows, in toasts and in the mails and feedbacks the server records. Each screen
 * is built by start(), which first registers an in-process NetService binder so that bindService
 * from the screen succeeds. Background work is awaited with waitFor, which alternates draining the
 * main looper with short parks. The static helpers here are imported by other test classes, so
 * changing their behaviour changes those tests too.
 */
package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.*;
import android.os.*;
import android.view.KeyEvent;
import android.widget.*;

import backend.BackendServer;
import cn.talsarel.neorecord.application.*;
import cn.talsarel.neorecord.db.*;
import cn.talsarel.neorecord.net.*;
import cn.talsarel.neorecord.processors.*;
import cn.talsarel.neorecord.service.*;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.net.*;
import java.security.*;
import java.util.concurrent.locks.*;
import java.util.function.*;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from their screens against the backend replacement; helpers shared with RecordSyncTest, CommentTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Password for each account these tests create; stored passwords are compared against
	 * CipherUtil.generatePassword of this value, not the plain text.
	 */
	static final String PW = "abc123";
	static final Uri USER = DBContentprovider.URI_USER, CHILD = DBContentprovider.URI_CHILDREN;
	/**
	 * Kept so tests can read back the mails and feedbacks the backend received.
	 */
	final BackendServer server = TestBackend.get();

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/**
	 * The app's session store: tests read userName, tocken, user-id, user-server-id, child-id and
	 * child-server-id back from here; mode 0 is MODE_PRIVATE.
	 */
	static SharedPreferences prefs() { return app().getSharedPreferences("NeoBaby", 0); }

	/** The system's part of bindService: the in-process NetService's binder. */
	static void bindNetService() {
		// Only the binder from onBind(null) is used. Registering it under NetService's
		// ComponentName makes later bindService calls for that component receive it, and each call
		// builds a new service.
		NetService service = Robolectric.buildService(NetService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NetService.class),
				service.onBind(null));
	}

	/**
	 * Runs the tasks queued on the main looper, where handler posts from background threads,
	 * toasts and dialog changes land.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void waitFor(BooleanSupplier cond) {
		// An 8-second deadline. Each round runs queued UI work and then parks about 5 ms, giving
		// background threads time to progress without a busy spin.
		long end = System.currentTimeMillis() + 8000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			LockSupport.parkNanos(5_000_000);
		}
		// One more idle after the condition turns true delivers any UI work posted together with
		// it.
		idle();
	}

	static <A extends Activity> A start(Class<A> cls, Intent intent) {
		// The binder is registered before setup() because the activity may bind to NetService
		// while it is created.
		bindNetService();
		A a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * Returns the first matching row's single column, or null when nothing matches. The where
	 * clause is raw SQL, so callers quote string values themselves, as in user_name='…'.
	 */
	static String cell(Uri uri, String column, String where) {
		try (Cursor c = app().getContentResolver().query(uri, new String[] { column }, where, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** A new account on the server, logged in here. */
	static String signUp() {
		// nanoTime keeps each generated address distinct between calls, so a sign-up is unlikely
		// to hit an existing account.
		String email = "u" + System.nanoTime() + "@t6.example";
		// registerUser runs synchronously and must answer 200; callers read the session it left in
		// prefs right afterwards.
		assertEquals(200, new UserInfoProcessor(app()).registerUser(email, PW));
		return email;
	}

	/**
	 * Builds a fresh login screen, fills both fields and clicks the given button (login or
	 * register); callers wait for the outcome themselves.
	 */
	private LoginActivity login(String email, String pw, int button) {
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.edt_user_name, email);
		type(a, R.id.edt_password, pw);
		a.findViewById(button).performClick();
		return a;
	}

	@Test
	public void registerFromLoginScreen() {
		String email = "reg" + System.nanoTime() + "@t6.example";
		LoginActivity a = login(email, PW, R.id.btn_reg);
		// The screen finishes only after a successful registration, so waiting on isFinishing
		// waits for the whole background request.
		waitFor(a::isFinishing);
		SharedPreferences p = prefs();
		assertEquals(email, p.getString("userName", null));
		// Positive server ids show the server assigned ids to both the user and the child.
		assertTrue(p.getLong("user-server-id", -1) > 0 && p.getLong("child-server-id", -1) > 0);
		// The local user row found via user-id must hold the same server id and token as the
		// preferences, and the child row must point back to that user.
		String row = "_id=" + p.getLong("user-id", -1);
		assertEquals(String.valueOf(p.getLong("user-server-id", -1)), cell(USER, "server_side_id", row));
		assertEquals(p.getString("tocken", null), cell(USER, "tocken", row));
		assertEquals(String.valueOf(p.getLong("user-id", -1)), cell(CHILD, "user_id", "_id=" + p.getLong("child-id", -1)));

		// A second registration with the same email must fail: the progress dialog closes, the
		// duplicate-name toast appears and the screen stays open.
		LoginActivity again = login(email, PW, R.id.btn_reg);
		waitFor(() -> again.dialog != null && !again.dialog.isShowing());
		assertEquals("用户名已存在，请重新注册!", toast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void registerFromRegistActivityHandsCredentialsToLogin() {
		String email = "regist" + System.nanoTime() + "@t6.example";
		RegistActivity r = start(RegistActivity.class, null);
		type(r, R.id.editText1, email);
		type(r, R.id.editText2, PW);
		// The confirmation field matches the password, so the screen goes on to register.
		type(r, R.id.editText3, PW);
		r.findViewById(R.id.button1).performClick();
		waitFor(r::isFinishing);
		// RegistActivity returns RESULT_OK with the plain password in its extras, while the local
		// row stores the hashed form.
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		Intent data = shadowOf(r).getResultIntent();
		assertEquals(PW, data.getStringExtra("password"));
		assertEquals(CipherUtil.generatePassword(PW), cell(USER, "password", "user_name='" + email + "'"));

		LoginActivity login = start(LoginActivity.class, null);
		// Delivering that result as START_REGIST fills the login fields, so a bare click on login
		// succeeds with the new account.
		login.onActivityResult(LoginActivity.START_REGIST, Activity.RESULT_OK, data);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(email, prefs().getString("userName", null));
	}

	@Test
	public void loginWritesPrefsAndRowsRefusesWrongPasswordAndNonEmail() {
		String email = signUp();
		// A 202 means the server stored birthday 86400000, the sex and the nickname.
		// deleteUserInfo then drops the local session, so the later login has to fetch them back.
		assertEquals(202, new BaseInfoProcessor(app()).updateBasicMsg("{\"birthday\":86400000,\"sex\":1,\"neckName\":\"豆豆\"}"));
		long uid = prefs().getLong("user-server-id", -1);
		UserInfoProcessor.deleteUserInfo(app());

		// With a wrong password the dialog closes, the error toast shows and no token reaches the
		// preferences.
		LoginActivity bad = login(email, "zzz999", R.id.btn_login);
		waitFor(() -> bad.dialog != null && !bad.dialog.isShowing());
		assertEquals("用户名或密码错误", toast());
		assertNull(prefs().getString("tocken", null));

		// An input that is not an email is refused before any request: the toast is already there
		// right after the click and no progress dialog was ever created.
		LoginActivity notEmail = login("not-an-email", PW, R.id.btn_login);
		assertEquals("用户名只能为邮箱，请重新输入！", toast());
		assertNull(notEmail.dialog);

		LoginActivity a = login(email, PW, R.id.btn_login);
		waitFor(a::isFinishing);
		SharedPreferences p = prefs();
		// After a real login the server id matches the one from sign-up, and the child row under
		// the local user carries the birthday saved before logout.
		assertEquals(uid, p.getLong("user-server-id", -1));
		assertEquals(email, p.getString("userName", null));
		String row = "_id=" + p.getLong("user-id", -1);
		assertEquals(p.getString("tocken", null), cell(USER, "tocken", row));
		assertEquals(CipherUtil.generatePassword(PW), cell(USER, "password", row));
		assertEquals("86400000", cell(CHILD, "birthday", "user_id=" + p.getLong("user-id", -1)));
	}

	@Test
	public void loginWithASecondAccountLeavesTheFirstAccountsRow() {
		String first = signUp(), second = signUp();
		// Each signUp logs in, so this is the second account's local row id.
		long secondRow = prefs().getLong("user-id", -1);
		LoginActivity a = login(second, PW, R.id.btn_login);
		waitFor(a::isFinishing);
		// Logging in as the second account reuses its row instead of inserting another, and row 1
		// still belongs to the first account.
		assertEquals(secondRow, prefs().getLong("user-id", -1));
		assertEquals(first, cell(USER, "user_name", "_id=1"));
	}

	static void back(Activity a) {
		// Sends both the press and the release of BACK, since an activity may act on either event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesRegistrationAndLoginAfterAFailedLogin() {
		RegistActivity r = start(RegistActivity.class, null);
		back(r);
		assertTrue(r.isFinishing());

		LoginActivity a = login(signUp(), "zzz999", R.id.btn_login);
		// Back must still close the login screen after a failed attempt has shown and dismissed
		// its progress dialog.
		waitFor(() -> a.dialog != null && !a.dialog.isShowing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void forgotPasswordMailsANewOneAndReturnsTheEmail() {
		String email = signUp();
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.text_forget_pwd).performClick();
		// The forgot-password link starts GetPwdActivity for a result; that intent is used to
		// build the activity here.
		GetPwdActivity g = start(GetPwdActivity.class, shadowOf(login).getNextStartedActivityForResult().intent);
		// Prefixing "nobody" gives an address the server does not know, so the unknown-email toast
		// appears and the screen stays open.
		type(g, R.id.edit_email, "nobody" + email);
		g.findViewById(R.id.btn_get_pwd).performClick();
		waitFor(() -> "email不存在".equals(toast()));

		type(g, R.id.edit_email, email);
		g.findViewById(R.id.btn_get_pwd).performClick();
		waitFor(g::isFinishing);
		assertEquals("密码已发至您邮箱，请查收！", toast());
		// Each recorded mail is text that starts with a "To: <address>" line; one must be
		// addressed to this account.
		assertTrue(server.mails().stream().anyMatch(m -> m.startsWith("To: " + email + "\n")));
		// Passing GetPwdActivity's result back as START_GETPWD puts the email into the login name
		// field.
		login.onActivityResult(LoginActivity.START_GETPWD, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		assertEquals(email, ((EditText) login.findViewById(R.id.edt_user_name)).getText().toString());
	}

	@Test
	public void changePasswordChecksTheOldOneAndStoresTheNewToken() {
		String email = signUp();
		String oldToken = prefs().getString("tocken", null);
		AlterPwdActivity a = start(AlterPwdActivity.class, null);
		type(a, R.id.edit_old_pwd, "wrong123");
		type(a, R.id.edit_new_pwd, "new456");
		type(a, R.id.edit_new_pwd_agin, "new456");
		a.findViewById(R.id.btn_right).performClick();
		// The toast is read right after the click without waiting, so the wrong old password is
		// rejected on the UI thread before any request.
		assertEquals("旧密码错误", toast());

		type(a, R.id.edit_old_pwd, PW);
		a.findViewById(R.id.btn_right).performClick();
		waitFor(a::isFinishing);
		assertEquals("修改密码成功", toast());
		// On success the token changes in both prefs and the user row, prefs hold the new
		// password's hash, and the server accepts a login with the new password.
		String token = prefs().getString("tocken", null);
		assertNotEquals(oldToken, token);
		assertEquals(token, cell(USER, "tocken", "_id=" + prefs().getLong("user-id", -1)));
		assertEquals(CipherUtil.generatePassword("new456"), prefs().getString("password", null));
		assertEquals(200, new UserInfoProcessor(app()).login(email, "new456"));
	}

	@Test
	public void feedbackReachesTheServerWithDeviceInfo() {
		FeedbackActivity f = start(FeedbackActivity.class, null);
		String text = "反馈" + System.nanoTime();
		type(f, R.id.edt_box, text);
		f.findViewById(R.id.btn_right).performClick();
		// The screen closes as soon as it is clicked; the thank-you toast comes later from the
		// background send.
		assertTrue(f.isFinishing());
		waitFor(() -> "谢谢您的反馈".equals(toast()));
		// The server must receive the text, a newline, and then Config.getDeviceInfo for this
		// activity.
		assertTrue(server.feedbacks().contains(text + "\n" + Config.getDeviceInfo(f)));
	}

	/** Refuses System.exit (which logoutApp and exitApp call), so the test sees it asked. */
	static final class NoExit extends SecurityManager {
		/**
		 * Every other permission check passes, including the one System.setSecurityManager(null)
		 * needs to remove this manager afterwards.
		 */
		@Override
		public void checkPermission(Permission perm) { }

		@Override
		public void checkExit(int status) { throw new SecurityException("exit " + status); }
	}

	@SuppressWarnings("removal")
	@Test
	public void logoutClearsTheAccountAndExitQuits() {
		signUp();
		// deleteUserInfo ends the login but leaves user-id at 1 in prefs.
		UserInfoProcessor.deleteUserInfo(app());
		assertFalse(UserInfoProcessor.isLogin(app()));
		assertEquals(1, prefs().getLong("user-id", -1));

		signUp();
		// With NoExit installed, System.exit throws instead of ending the test JVM; the finally
		// block removes it again.
		System.setSecurityManager(new NoExit());
		try {
			// logoutApp starts LoginActivity with the given text as its "toast" extra, empties
			// userName and sets user-id to -1.
			ApplicationManager.get().logoutApp(app(), "请重新登录");
			Intent next = shadowOf(app()).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("请重新登录", next.getStringExtra("toast"));
			assertEquals("", prefs().getString("userName", null));
			assertEquals(-1, prefs().getLong("user-id", 0));
			// The flag is set to true first, so the check afterwards shows exitApp clears it
			// before its exit is refused.
			prefs().edit().putBoolean("get_today_task_success", true).commit();
			assertThrows(SecurityException.class, () -> ApplicationManager.get().exitApp(app()));
			assertFalse(prefs().getBoolean("get_today_task_success", true));
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** -1 no network, -10 nothing listens, -11 connection reset, -12 no answer in time. */
	@Test
	public void processorsMapNetworkFailuresToCodes() throws Exception {
		// Processors build their URLs from this static, so it is restored in finally and later
		// tests reach the backend again.
		String root = Config.rootPath;
		BaseInfoProcessor p = new BaseInfoProcessor(app());
		try (ServerSocket closed = new ServerSocket(0); ServerSocket reset = new ServerSocket(0);
				ServerSocket silent = new ServerSocket(0)) {
			// Binding a port and closing it leaves a port with no listener. Connecting there is
			// refused, which the processor maps to -10.
			closed.close();
			Config.rootPath = "http://127.0.0.1:" + closed.getLocalPort() + "/r";
			assertEquals(-10, p.getPwd("a@b.cn"));

			Thread t = new Thread(() -> { // resets every connection, the client's retries too
				while (!reset.isClosed()) {
					try (Socket s = reset.accept()) {
						// A linger time of 0 makes the close send a TCP reset instead of a normal
						// shutdown, which maps to -11.
						s.setSoLinger(true, 0);
					} catch (Exception e) {
					}
				}
			});
			// As a daemon the thread cannot keep the JVM alive; its loop ends once
			// try-with-resources closes the reset socket.
			t.setDaemon(true);
			t.start();
			Config.rootPath = "http://127.0.0.1:" + reset.getLocalPort() + "/r";
			assertEquals(-11, p.getPwd("a@b.cn"));

			// This socket listens but never accepts. The connection completes in the backlog and
			// the read waits for an answer; the 200 ms timeout on the shared client ends that wait
			// as -12, and the timeout is then set to 10000.
			Config.rootPath = "http://127.0.0.1:" + silent.getLocalPort() + "/r";
			HttpParams params = CustomHttpClient.getHttpClient().getParams();
			HttpConnectionParams.setSoTimeout(params, 200);
			try {
				assertEquals(-12, p.getPwd("a@b.cn"));
			} finally {
				HttpConnectionParams.setSoTimeout(params, 10000);
			}

			// With no active network info the processor answers -1.
			shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			assertEquals(-1, p.getPwd("a@b.cn"));
		} finally {
			Config.rootPath = root;
		}
	}
}
