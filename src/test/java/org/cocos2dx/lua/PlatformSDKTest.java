/*
 * Runs AppActivity under Robolectric against a LoginServer that is started fresh before each test
 * and stopped after it. What Lua received and what QuickSDK was asked are both read back from
 * ShadowLog, by the tags "Lua" and "QuickSDK". Answers from http requests arrive asynchronously,
 * so each test waits with await, which idles the paused main looper until a condition holds.
 * launch gives most tests an already signed-in activity, and the remaining tests build the
 * activity themselves to observe the start.
 */
package org.cocos2dx.lua;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;

import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;
import com.torvavia.shengma.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import loginserver.LoginServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {
	/**
	 * The server signs orders with this value, so an order passes only when the app signs with the
	 * same one. buyCoinErrorsEndInToasts swaps in a different secret to provoke a signature error.
	 */
	private static final String SECRET = "YOUR_SECRET_KEY";
	private final Application app = RuntimeEnvironment.getApplication();
	private LoginServer server;

	@Before
	public void startServer() throws IOException {
		// A new server per test means lastBody starts empty each time.
		server = serverWith(SECRET);
	}

	@After
	public void stopServer() {
		// Stopping releases the port, so the next test's server can bind to the same one.
		server.stop();
	}

	private LoginServer serverWith(String secret) throws IOException {
		// The port comes from the userlogin_url resource, so the app's requests land on this
		// server. The URL must name a port explicitly, because getPort gives -1 otherwise.
		return new LoginServer(Uri.parse(app.getString(R.string.userlogin_url)).getPort(), secret);
	}

	/** what reached Lua, in order */
	private static List<String> lua() {
		// Everything up to and including the first space is dropped, so a logged "x onBattery|20"
		// becomes "onBattery|20". A message with no space is kept whole, since indexOf gives -1
		// and substring(0) returns everything.
		return ShadowLog.getLogsForTag("Lua").stream().map(l -> l.msg.substring(l.msg.indexOf(' ') + 1))
				.collect(Collectors.toList());
	}

	private static List<String> lua(String name) {
		// Matching on name plus "|" keeps "onLogin" from also matching a longer name that merely
		// starts with it.
		return lua().stream().filter(m -> m.startsWith(name + "|")).collect(Collectors.toList());
	}

	private static String last(List<String> list) {
		// An empty list throws IndexOutOfBoundsException, which fails the test.
		return list.get(list.size() - 1);
	}

	/** what the QuickSDK stand-in was asked, in order */
	private static List<String> sdk() {
		return ShadowLog.getLogsForTag("QuickSDK").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** idles the main looper, where the http answers arrive, until the condition holds */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before every round, and rounds sleep 10 ms apart. The test
		// fails with "timed out" once 30 s of wall-clock time have passed.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** the start with both permissions held: SDK init, 2 s, then the login until onLogin */
	private AppActivity launch() throws InterruptedException {
		// Granting both permissions before the build keeps the activity from asking for them, so
		// the SDK inits straight away.
		shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// The login starts 2 s after init, as the 1999 ms / 1 ms split in the next test shows.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> lua("onLogin").size() == 1);
		return activity;
	}

	@Test
	public void startAsksForPermissionsThenInitsAndLogsIn() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		String[] permissions = { READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE };
		// Without the permissions, the start asks for both and holds the SDK init back.
		assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertFalse(sdk().stream().anyMatch(m -> m.startsWith("init")));

		shadowOf(app).grantPermissions(permissions);
		// Request code 1 and results 0 (PERMISSION_GRANTED) for both permissions.
		activity.onRequestPermissionsResult(1, permissions, new int[] { 0, 0 });
		assertTrue(sdk().contains("init YOUR_PRODUCT_CODE"));
		// This pins the delay exactly: after 1999 ms there is still no login, and one more
		// millisecond brings it.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertFalse(sdk().contains("login quickuser"));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(sdk().contains("login quickuser"));

		await(() -> lua("onLogin").size() == 1);
		assertEquals(1, lua("onInit").size());
		// On a fresh install no announcement version is stored, so the server sends its
		// announcement and onAnnc carries that version.
		assertEquals("onAnnc|" + LoginServer.ANNC_VERSION, last(lua("onAnnc")));
	}

	@Test
	public void deniedPermissionsAreNotAskedForAgainAndTheSdkStillInits() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Both permissions are denied here.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PERMISSION_DENIED, PERMISSION_DENIED });
		// The same request object shows that no second request was made.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertTrue(sdk().contains("init YOUR_PRODUCT_CODE"));
	}

	@Test
	public void loginWritesAnncAndServerListAndPushesThem() throws Exception {
		AppActivity activity = launch();
		// A limit of -1 keeps trailing empty fields, so the indices stay fixed. For example, "a||"
		// splits into 3 parts rather than 1.
		String[] init = lua("onInit").get(0).split("\\|", -1);
		// Fields 4, 5 and 7 are not checked. Field 6 must be the stored device id.
		assertArrayEquals(new String[] { "onInit", "quick", "1", "1001" }, Arrays.copyOf(init, 4));
		assertEquals(YileUtil.getUUID(app), init[6]);
		assertArrayEquals(new String[] { "http://127.0.0.1:17080", "1.0.0", "1", "0", "0", "0" },
				Arrays.copyOfRange(init, 8, 14));
		// The announcement text is stored byte for byte, and its version is kept under
		// anncVersion.
		assertEquals(LoginServer.ANNC, new String(Files.readAllBytes(app.getFileStreamPath("annc.json").toPath())));
		assertEquals(LoginServer.ANNC_VERSION, YileUtil.getStringForKey(app, "anncVersion", "0"));
		// The server's JSON array is written out in Lua table syntax, one {id,name,state} per
		// server and in the same order.
		assertEquals("{{id=\"1\",name=\"一区\",state=\"1\"},{id=\"2\",name=\"二区\",state=\"0\"}}",
				new String(Files.readAllBytes(app.getFileStreamPath("serverList.json").toPath())));
		JSONObject auth = server.lastBody("/playerAuth");
		assertEquals("quickuser", auth.getString("accountId"));
		assertEquals("1001", auth.getString("sku"));
		// onLogin carries the loginKey and the token from the server, both 36-character UUIDs.
		assertTrue(lua("onLogin").get(0).matches("onLogin\\|[-0-9a-f]{36}\\|[-0-9a-f]{36}"));

		// a second login, already at the server's annc version: no anncInfo, the kept version is pushed
		File annc = app.getFileStreamPath("annc.json");
		// The file is deleted so the test can show that the second login does not write it again.
		assertTrue(annc.delete());
		PlatformSDK.loginSDK(activity);
		await(() -> lua("onLogin").size() == 2);
		// The app sends the kept version "2", and the server answers with anncInfo null. The file
		// therefore stays absent, and onAnnc repeats the kept "2".
		assertEquals(LoginServer.ANNC_VERSION, server.lastBody("/playerAuth").getString("anncVersion"));
		assertFalse(annc.exists());
		assertEquals(List.of("onAnnc|2", "onAnnc|2"), lua("onAnnc"));
	}

	@Test
	public void loginRefusedShowsTheMessageAndUnreachableShowsTheDialog() throws Exception {
		AppActivity activity = launch();
		// An empty token makes the server answer with code 1 and its message. That message is
		// shown as a toast, and no new onLogin follows.
		QuickSDK.getInstance().getLoginNotifier().onSuccess(new UserInfo("quickuser", "", "quick"));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("账号验证失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lua("onLogin").size());

		// With the server gone the request cannot connect, and the app shows its fixed error
		// dialog instead of a toast.
		server.stop();
		PlatformSDK.loginSDK(activity);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("登录验证出现异常，请联系管理员。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, lua("onLogin").size());
	}

	@Test
	public void logoutEntersWaitingAndLogsInAgain() throws Exception {
		AppActivity activity = launch();
		PlatformSDK.logoutSDK(activity);
		assertTrue(sdk().contains("logout"));
		// The message Lua receives right after the first onLogin must be onEnterWaiting|true.
		assertEquals("onEnterWaiting|true", lua().get(lua().indexOf(lua("onLogin").get(0)) + 1));
		// After logging out, the app signs in again without further calls.
		await(() -> lua("onLogin").size() == 2);
	}

	@Test
	public void switchAccountEntersWaitingAndAuthenticatesTheNewUser() throws Exception {
		launch();
		String first = lua("onLogin").get(0);
		QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(new UserInfo("other", "tok2", "quick"));
		// Both messages arrive synchronously inside the switch callback, before the new
		// authentication answers.
		assertEquals("onEnterWaiting|true", lua().get(lua().size() - 2));
		assertTrue(last(lua()).startsWith("onInit|"));
		await(() -> lua("onLogin").size() == 2);
		assertEquals("other", server.lastBody("/playerAuth").getString("accountId"));
		// A new authentication yields a new loginKey.
		assertNotEquals(first.split("\\|")[1], last(lua("onLogin")).split("\\|")[1]);
	}

	private static void reportRole(AppActivity activity, int subType) throws Exception {
		// The subType picks what happens, as traced below: 3 reports a created role, 4 an existing
		// one, and 6 does not reach the SDK.
		PlatformSDK.submitExtendDataExtend(activity, subType, "101", "seed101", "张 三", "10", "7", "1", "一 区",
				100L, 200L, 2, 3000L);
	}

	@Test
	public void roleReportsReachTheSdkAndTheServer() throws Exception {
		AppActivity activity = launch();
		reportRole(activity, 3);
		// The SDK receives the serverID, serverName, role name, role ID, user level and VIP level
		// that reportRole passed in.
		assertTrue(last(sdk()).startsWith("role created=true {serverID=1, serverName=一 区, gameRoleName=张 三, gameRoleID=101, gameUserLevel=10, vipLevel=2"));
		reportRole(activity, 4);
		assertTrue(last(sdk()).startsWith("role created=false"));
		int before = sdk().size();
		reportRole(activity, 6);
		assertEquals(before, sdk().size());
		// The role log reaches the server as well. Only the last body is kept, so this checks
		// whichever report arrived last.
		await(() -> server.lastBody("/notifyRolelog") != null);
		JSONObject report = server.lastBody("/notifyRolelog");
		assertEquals(lua("onLogin").get(0).split("\\|")[1], report.getString("loginKey"));
		// Names are URL-encoded as UTF-8, so a space becomes "+" and each non-ASCII character
		// becomes %XX bytes. The numbers are sent as given.
		assertEquals(URLEncoder.encode("张 三", "UTF-8") + "|10|7|" + URLEncoder.encode("一 区", "UTF-8") + "|2|3000", String.join("|", report.getString("roleName"),
				report.getString("roleLevel"), report.getString("zoneId"), report.getString("zoneName"),
				report.getString("vipLevel"), report.getString("fight")));

		// The shorter overload, which takes no subType, also reports the role to the SDK.
		PlatformSDK.submitExtendData(activity, "102", "seed102", "李四", "11", "7", "一区", 100L, 200L, 3);
		assertTrue(last(sdk()).contains("gameRoleName=李四, gameRoleID=102, gameUserLevel=11, vipLevel=3"));
	}

	@Test
	public void buyCoinCreatesASignedOrderAndPays() throws Exception {
		AppActivity activity = launch();
		reportRole(activity, 3);
		PlatformSDK.payForVcoin(activity, "元宝", 6, 2, "acc", "gold60");
		await(() -> last(sdk()).startsWith("pay"));
		// The price of 6 times the count of 2 makes 12, sent to the server as 1200 (12 × 100),
		// while the SDK order carries amount=12.
		assertEquals("1200", server.lastBody("/order/createOrder").getString("money"));
		Matcher pay = Pattern.compile("pay \\{cpOrderID=(\\w+), goodsName=元宝, goodsDesc=元宝, count=2, amount=12,"
				+ " goodsID=gold60, extrasParams=([-\\w]+)\\}").matcher(last(sdk()));
		assertTrue(last(sdk()), pay.matches());
		// The order id is the extrasParams UUID with its dashes removed.
		assertEquals(pay.group(2).replace("-", ""), pay.group(1));
		assertTrue(pay.group(2).contains("-"));
	}

	@Test
	public void buyCoinErrorsEndInToasts() throws Exception {
		AppActivity activity = launch();
		// Clearing the static mRoleName by reflection recreates the state where no role has been
		// reported yet.
		Field roleName = PlatformSDK.class.getDeclaredField("mRoleName");
		roleName.setAccessible(true);
		roleName.set(null, null); // no role reported yet in this run
		PlatformSDK.payForVcoin(activity, "元宝", 6, 1, "acc", "gold60");
		// This failure is shown synchronously, without any request, so no await is needed.
		assertEquals("创建订单异常,请联系管理员  .", ShadowToast.getTextOfLatestToast());

		reportRole(activity, 3);
		server.stop();
		// A server holding a different secret rejects the app's ticket, and the app shows its own
		// prefix followed by the server's message.
		server = serverWith("another secret");
		PlatformSDK.payForVcoin(activity, "元宝", 6, 1, "acc", "gold60");
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("创建订单失败"));
		assertEquals("创建订单失败:签名错误", ShadowToast.getTextOfLatestToast());
		// A rejected order never reaches the SDK's pay.
		assertFalse(sdk().stream().anyMatch(m -> m.startsWith("pay")));
	}

	@Test
	public void exitAsksThenExitsTheSdkAndEndsTheProcess() throws Exception {
		AppActivity activity = launch();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
		// Answering no closes the dialog without exiting or finishing the activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing() || activity.isFinishing());

		PlatformSDK.showExit(activity, true);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The security manager turns System.exit into a SecurityException that carries the status,
		// so the test JVM survives. The empty checkPermission allows everything else, and the
		// finally block removes the manager again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			fail("the process was not ended");
		} catch (SecurityException e) {
			// The process is ended with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The SDK's exit is called, and the activity is finishing by then.
		assertEquals("exit", last(sdk()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void overlayPermissionFollowsTheSettingAndOpensTheSystemScreen() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ShadowSettings.setCanDrawOverlays(false);
		assertFalse(PlatformSDK.canDrawOverlayViews(activity));
		ShadowSettings.setCanDrawOverlays(true);
		assertTrue(PlatformSDK.canDrawOverlayViews(activity));

		PlatformSDK.requestOverlayDrawPermission(activity, 7);
		IntentForResult started = shadowOf(activity)
				.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
		// The settings screen is opened for this app's own package, with the caller's request
		// code.
		assertEquals("package:com.torvavia.shengma", started.intent.getDataString());
		assertEquals(7, started.requestCode);
	}

	@Test
	public void batteryAndNetworkChangesReachLua() {
		Robolectric.buildActivity(AppActivity.class).setup();
		// 40 of 200 gives 40 * 100 / 200 = 20.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 200));
		shadowOf(getMainLooper()).idle();
		assertEquals("onBattery|20", last(lua()));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection to WIFI, the text the receiver passes on.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals("onNetwork|WIFI", last(lua()));
		// With no active network, the receiver reports "none".
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals("onNetwork|none", last(lua()));
	}
}
