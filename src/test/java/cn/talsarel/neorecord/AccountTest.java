package cn.talsarel.neorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account jobs (issue 6) through their screens against the in-process backend; helpers shared with RecordSyncTest and CommentTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String PW = "abc123";
	final BackendServer server = TestBackend.get();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String email(String tag) {
		return tag + System.nanoTime() + "@t6.example";
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("NeoBaby", 0);
	}

	/** The system's part of bindService: hands the in-process NetService's binder to the connection. */
	static void bindNetService() {
		NetService service = Robolectric.buildService(NetService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NetService.class),
				service.onBind(null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 8000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	static <A extends Activity> A start(Class<A> cls, Intent intent) {
		bindNetService();
		A a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** First cell of the first row, or null. */
	static String cell(Uri uri, String column, String where) {
		try (Cursor c = app().getContentResolver().query(uri, new String[] { column }, where, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** An account on the server, logged in here (prefs user-server-id, tocken...). */
	static String signUp() {
		String email = email("u");
		assertEquals(200, new UserInfoProcessor(app()).registerUser(email, PW));
		return email;
	}

	private LoginActivity login(String email, String pw, int button) {
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.edt_user_name, email);
		type(a, R.id.edt_password, pw);
		a.findViewById(button).performClick();
		return a;
	}

	@Test
	public void registerFromLoginScreen() {
		String email = email("reg");
		LoginActivity a = login(email, PW, R.id.btn_reg);
		waitFor(a::isFinishing);
		SharedPreferences p = prefs();
		assertEquals(email, p.getString("userName", null));
		long uid = p.getLong("user-server-id", -1);
		assertTrue(uid > 0 && p.getLong("child-server-id", -1) > 0);
		String row = "_id=" + p.getLong("user-id", -1);
		assertEquals(String.valueOf(uid), cell(DBContentprovider.URI_USER, "server_side_id", row));
		assertEquals(p.getString("tocken", null), cell(DBContentprovider.URI_USER, "tocken", row));
		assertEquals(String.valueOf(p.getLong("user-id", -1)),
				cell(DBContentprovider.URI_CHILDREN, "user_id", "_id=" + p.getLong("child-id", -1)));

		LoginActivity again = login(email, PW, R.id.btn_reg);
		waitFor(() -> again.dialog != null && !again.dialog.isShowing());
		assertEquals("用户名已存在，请重新注册!", toast());
		assertTrue(!again.isFinishing());
	}

	@Test
	public void registerFromRegistActivityHandsCredentialsToLogin() {
		String email = email("regist");
		RegistActivity r = start(RegistActivity.class, null);
		type(r, R.id.editText1, email);
		type(r, R.id.editText2, PW);
		type(r, R.id.editText3, PW);
		r.findViewById(R.id.button1).performClick();
		waitFor(r::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		Intent data = shadowOf(r).getResultIntent();
		assertEquals(email, data.getStringExtra("userName"));
		assertEquals(PW, data.getStringExtra("password"));
		assertEquals(CipherUtil.generatePassword(PW), cell(DBContentprovider.URI_USER, "password", "user_name='" + email + "'"));

		LoginActivity login = start(LoginActivity.class, null);
		login.onActivityResult(LoginActivity.START_REGIST, Activity.RESULT_OK, data);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(email, prefs().getString("userName", null));
	}

	@Test
	public void loginWritesPrefsAndRowsRefusesWrongPasswordAndNonEmail() {
		String email = signUp();
		assertTrue(new BaseInfoProcessor(app()).updateBasicMsg("{\"birthday\":86400000,\"sex\":1,\"neckName\":\"豆豆\"}") == 202);
		long uid = prefs().getLong("user-server-id", -1);
		UserInfoProcessor.deleteUserInfo(app());

		LoginActivity bad = login(email, "zzz999", R.id.btn_login);
		waitFor(() -> bad.dialog != null && !bad.dialog.isShowing());
		assertEquals("用户名或密码错误", toast());
		assertNull(prefs().getString("tocken", null));

		LoginActivity notEmail = login("not-an-email", PW, R.id.btn_login);
		assertEquals("用户名只能为邮箱，请重新输入！", toast());
		assertNull(notEmail.dialog);

		LoginActivity a = login(email, PW, R.id.btn_login);
		waitFor(a::isFinishing);
		SharedPreferences p = prefs();
		assertEquals(uid, p.getLong("user-server-id", -1));
		assertEquals(email, p.getString("userName", null));
		assertTrue(p.getLong("child-server-id", -1) > 0);
		String row = "_id=" + p.getLong("user-id", -1);
		assertEquals(p.getString("tocken", null), cell(DBContentprovider.URI_USER, "tocken", row));
		assertEquals(CipherUtil.generatePassword(PW), cell(DBContentprovider.URI_USER, "password", row));
		assertEquals("86400000", cell(DBContentprovider.URI_CHILDREN, "birthday", "user_id=" + p.getLong("user-id", -1)));
	}

	@Test
	public void forgotPasswordMailsANewOneAndReturnsTheEmail() {
		String email = signUp();
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.text_forget_pwd).performClick();
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;

		GetPwdActivity g = start(GetPwdActivity.class, next);
		type(g, R.id.edit_email, "nobody" + email);
		g.findViewById(R.id.btn_get_pwd).performClick();
		waitFor(() -> "email不存在".equals(toast()));

		type(g, R.id.edit_email, email);
		g.findViewById(R.id.btn_get_pwd).performClick();
		waitFor(g::isFinishing);
		assertEquals("密码已发至您邮箱，请查收！", toast());
		assertTrue(server.mails().stream().anyMatch(m -> m.startsWith("To: " + email + "\n")));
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
		assertEquals("旧密码错误", toast());

		type(a, R.id.edit_old_pwd, PW);
		a.findViewById(R.id.btn_right).performClick();
		waitFor(a::isFinishing);
		assertEquals("修改密码成功", toast());
		String token = prefs().getString("tocken", null);
		assertNotEquals(oldToken, token);
		assertEquals(CipherUtil.generatePassword("new456"), prefs().getString("password", null));
		assertEquals(token, cell(DBContentprovider.URI_USER, "tocken", "_id=" + prefs().getLong("user-id", -1)));
		assertEquals(200, new UserInfoProcessor(app()).login(email, "new456"));
	}

	@Test
	public void feedbackReachesTheServerWithDeviceInfo() {
		FeedbackActivity f = start(FeedbackActivity.class, null);
		String text = "反馈" + System.nanoTime();
		type(f, R.id.edt_box, text);
		f.findViewById(R.id.btn_right).performClick();
		assertTrue(f.isFinishing());
		waitFor(() -> "谢谢您的反馈".equals(toast()));
		assertTrue(server.feedbacks().contains(text + "\n" + Config.getDeviceInfo(f)));
	}

	/** Stops System.exit (which logoutApp and exitApp call) so the test can see it was asked. */
	static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@SuppressWarnings("removal")
	@Test
	public void logoutClearsTheAccountAndExitQuits() {
		signUp();
		UserInfoProcessor.deleteUserInfo(app());
		assertTrue(!UserInfoProcessor.isLogin(app()));
		assertNull(prefs().getString("tocken", null));
		assertEquals(1, prefs().getLong("user-id", -1));

		signUp();
		System.setSecurityManager(new NoExit());
		try {
			ApplicationManager.get().logoutApp(app(), "请重新登录");
			Intent next = shadowOf(app()).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("请重新登录", next.getStringExtra("toast"));
			assertEquals("", prefs().getString("userName", null));
			assertEquals(-1, prefs().getLong("user-id", 0));
			prefs().edit().putBoolean("get_today_task_success", true).commit();
			try {
				ApplicationManager.get().exitApp(app());
				throw new AssertionError("exitApp returned");
			} catch (SecurityException expected) {
				assertEquals("exit 0", expected.getMessage());
			}
			assertTrue(!prefs().getBoolean("get_today_task_success", true));
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** The user's URI as the server hands it out: its last segment is the id, the token follows the first '='. */
	@Test
	public void userUriAndTokenParsing() {
		String uri = "http://h:1/neobabyService/resources/filter/users/42?tocken=ab12";
		assertEquals("42", UriUtils.getLastSegement(uri));
		assertEquals("ab12", uri.split("=")[1]);
		String records = UriUtils.addSegement("records", uri);
		assertEquals("http://h:1/neobabyService/resources/filter/users/42/records?tocken=ab12", records);
		assertEquals(records + "&max=10", UriUtils.addQuery("max", "10", records));
		assertEquals(records, UriUtils.addQuery("max", null, records));

		String email = signUp();
		String token = prefs().getString("tocken", null);
		assertTrue(token.matches("[^=&]+"));
		assertEquals(200, new UserInfoProcessor(app()).login(email, PW));
		assertNotEquals(null, prefs().getString("tocken", null));
	}

	/** -1 no network, -10 nothing listens, -11 connection reset, -12 no answer in time. */
	@Test
	public void processorsMapNetworkFailuresToCodes() throws Exception {
		String root = Config.rootPath;
		BaseInfoProcessor p = new BaseInfoProcessor(app());
		try (ServerSocket closed = new ServerSocket(0); ServerSocket reset = new ServerSocket(0);
				ServerSocket silent = new ServerSocket(0)) {
			int closedPort = closed.getLocalPort();
			closed.close();
			Config.rootPath = "http://127.0.0.1:" + closedPort + "/r";
			assertEquals(-10, p.getPwd("a@b.cn"));
			assertEquals(-10, new UserInfoProcessor(app()).registerUser("a@b.cn", PW));

			Thread t = new Thread(() -> { // resets every connection, the client's retries too
				while (!reset.isClosed()) {
					try (Socket s = reset.accept()) {
						s.setSoLinger(true, 0);
					} catch (Exception e) {
					}
				}
			});
			t.setDaemon(true);
			t.start();
			Config.rootPath = "http://127.0.0.1:" + reset.getLocalPort() + "/r";
			assertEquals(-11, p.getPwd("a@b.cn"));

			Config.rootPath = "http://127.0.0.1:" + silent.getLocalPort() + "/r";
			org.apache.http.params.HttpParams params = cn.talsarel.neorecord.net.CustomHttpClient.getHttpClient().getParams();
			HttpConnectionParams.setSoTimeout(params, 200);
			try {
				assertEquals(-12, p.getPwd("a@b.cn"));
			} finally {
				HttpConnectionParams.setSoTimeout(params, 10000);
			}

			ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			assertEquals(-1, p.getPwd("a@b.cn"));
			assertEquals(-1, new UserInfoProcessor(app()).login("a@b.cn", PW));
		} finally {
			Config.rootPath = root;
		}
	}
}
