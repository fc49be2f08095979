/*
 * Connects the game's Lua layer to the channel SDK on Android. It initializes the SDK once runtime
 * permissions are settled and handles login, logout, account switching, payment and exit through
 * notifier callbacks. It also forwards activity lifecycle events to the SDK. Results go back to
 * Lua through LuaJavaBridge.pushPlatformFunc as pipe-joined strings such as "onInit|…", "onAnnc|…"
 * and "onLogin|…". After an SDK login, onLogin authenticates against the game server, caches the
 * announcement and server list, and passes the server's login key to Lua. All state is static, and
 * most calls use AppActivity.instance rather than their Activity argument.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {
	private static String TAG = "GAME_TAG";
	private static boolean mShowExit = false;
	/**
	 * The last role reported through submitExtendData or submitExtendDataExtend. getOrder reads
	 * these fields to build the order and the GameRoleInfo it passes to payment, so a role must be
	 * reported before a purchase. Until then they are null.
	 */
	private static String mSeedId = null;
	private static String mSeedName = null;
	private static String mRoleName = null;
	private static String mRoleLevel = null;
	private static String mZoneId = null;
	private static String mZoneIndex = null;
	private static String mZoneName = null;
	/**
	 * Stays 1 until a role report supplies the real VIP level.
	 */
	private static int mRoleVipLevel = 1;
	private static long mRoleCreateTime = 0;
	private static long mRoleLvUpTime = 0;
	private static long mFight = 0;
	/**
	 * _account and _token are set by onLogin from the SDK user. _uniqueKey holds the server's
	 * loginKey, and doReportLocal sends it with every role log.
	 */
	private static String _account = "";
	private static String _token = "";
	private static String _uniqueKey = "";

	/**
	 * Both values are passed to Sdk.init. ProductCode is also sent as the "app" field of the
	 * playerAuth request.
	 */
	public static String ProductCode = "YOUR_PRODUCT_CODE"; // 游戏编号
	public static String ProductKey = "YOUR_PRODUCT_KEY"; // 游戏Key

	/**
	 * The activity argument is not used. Battery and network monitoring run on
	 * AppActivity.instance, so that field must be set before this call.
	 */
	public static void init(Activity sActivity) {
		Log.d(TAG, "初始化成功");

		// 监听电池
		AppActivity.instance.monitorBatteryState();

		// 监听网络变化
		AppActivity.instance.monitorNetworkState();

		Log.d(TAG, "设置电池、网络状态成功");
	}

	/**
	 * Collects build and device facts and sends them to Lua as one "onInit" message. onLogin calls
	 * this again, so Lua receives the message once more on every login.
	 */
	public static void initPlatformParams(Activity sActivity) {
		String versionName = "";
		String versionCode = "";
		String path = "";

		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			path = android.os.Environment.getExternalStorageDirectory()
					.getPath();
		}
		// 获取当前版本名称和版本号
		try {
			// If the package lookup throws, the exception is swallowed and versionName and
			// versionCode stay empty strings. Lua then receives those two fields empty.
			PackageInfo pi = sActivity.getPackageManager().getPackageInfo(
					sActivity.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode + "";
		} catch (Exception e) {
		}

		String sku = sActivity.getString(com.torvavia.shengma.R.string.app_sku);
		String platform = sActivity.getString(com.torvavia.shengma.R.string.platform_name);
		String platformid = sActivity.getString(com.torvavia.shengma.R.string.platform_id);
		String deviceOs = Build.VERSION.RELEASE;
		String deviceVender = Build.MANUFACTURER;
		String deviceId = YileUtil.getUUID(AppActivity.instance);
		String deviceType = Build.MODEL;
		String centerUrl = sActivity.getString(com.torvavia.shengma.R.string.userlogin_url);
		String isDebug = sActivity.getString(com.torvavia.shengma.R.string.debug);
		String isFenBao = sActivity.getString(com.torvavia.shengma.R.string.fenbao);
		// The notch check is reduced to "1" or "0" so it fits the string message.
		String hasNotch = APNUtil.hasNotchScreen(sActivity
				.getApplicationContext()) ? "1" : "0";
		// Fields are joined with '|' and no escaping, so the Lua side must split on '|' and read
		// the 13 values after "onInit" in exactly this order: platform, platformid, sku, OS,
		// vendor, deviceId, model, centerUrl, versionName, versionCode, debug, fenbao, notch.
		LuaJavaBridge.pushPlatformFunc("onInit" + "|" + platform + "|"
				+ platformid + "|" + sku + "|" + deviceOs + "|" + deviceVender
				+ "|" + deviceId + "|" + deviceType + "|" + centerUrl + "|"
				+ versionName + "|" + versionCode + "|" + isDebug + "|"
				+ isFenBao + "|" + hasNotch);
	}

	/**
	 * Registers every SDK callback in one chained call. It must run before Sdk.init, because the
	 * init success callback is what starts the first login. initSDK and onRequestPermissionsResult
	 * both call it immediately before init.
	 */
	public static void initQkNotifiers() {

		// 设置sdk初始化监听
		QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
			@Override
			public void onSuccess() {
				// 初始化成功后延迟登陆
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loginSDK(AppActivity.instance);
					}
				}, 2000);
			}

			@Override
			public void onFailed(String msg, String code) {
				// 处理初始化失败的逻辑。
				// msg为初始化失败返回的错误详细信息。
			}
		})
				.setLoginNotifier(new LoginNotifier() {
					@Override
					public void onSuccess(final UserInfo userInfo) {
						// A null userInfo is ignored. Otherwise the SDK UID, token and channel
						// token go to the game server, with the channel token sent as the "sdk"
						// field.
						if (userInfo != null) {
							onLogin(userInfo.getUID(), userInfo.getToken(),
									userInfo.getChannelToken(), ProductCode);
						}
					}

					@Override
					public void onFailed(String code, String msg) {
					}

					@Override
					public void onCancel() {
					}
				})
				.setLogoutNotifier(new LogoutNotifier() {
					// 账号注销成功的回调方法实现。渠道页面点击注销的回调
					@Override
					public void onSuccess() {
						// 在此处理账号注销成功的逻辑。
						Log.d(TAG, "sdk注销成功");
						// Lua switches to the waiting scene first, then the SDK login UI is
						// reopened. Extension function 103 is invoked only when the SDK reports it
						// as supported.
						enterWaitingScene();
						loginSDK(AppActivity.instance);
						// 调用扩展接口
						boolean function = Extend.getInstance()
								.isFunctionSupported(103);
						if (function) {
							Extend.getInstance().callFunction(
									AppActivity.instance, 103);
						}
					}

					@Override
					public void onFailed(String msg, String code) {
						// 在此处理账号注销失败的逻辑。
						// msg为账号注销失败返回的错误详细信息。
						Log.d(TAG, "sdk注销失败:" + msg);
					}
				})
				.setSwitchAccountNotifier(new SwitchAccountNotifier() {
					@Override
					public void onSuccess(UserInfo userInfo) {
						if (userInfo != null) {
							// Unlike logout, a successful switch already carries the new user, so
							// onLogin is called directly without another SDK login prompt.
							enterWaitingScene();
							onLogin(userInfo.getUID(), userInfo.getToken(),
									userInfo.getChannelToken(), ProductCode);
						}
					}

					@Override
					public void onFailed(String msg, String code) {
						// 在此处理账号切换失败的逻辑。
						// msg为账号切换失败返回的错误详细信息。
					}

					@Override
					public void onCancel() {
						// 当用户取消了当前渠道的切换操作时执行此逻辑。
					}
				})
				.setPayNotifier(new PayNotifier() {
					@Override
					public void onSuccess(String sdkOrderID, String cpOrderID,
							String extrasParams) {
						// 在此处理充值成功的逻辑。

					}

					@Override
					public void onFailed(String cpOrderID, String msg,
							String code) {
						// 在此处理充值失败的逻辑。
						// msg为充值失败返回的错误详细信息。
					}

					@Override
					public void onCancel(String cpOrderID) {
						// 在此处理用户取消充值的逻辑。
					}
				})
				.setExitNotifier(new ExitNotifier() {
					@Override
					public void onSuccess() {
						// 在此处理退出成功的逻辑。
						AppActivity.instance.finish();
						System.exit(0);
					}

					@Override
					public void onFailed(String msg, String code) {
						// 在此处理退出失败的逻辑。
						// msg为退出失败返回的错误详细信息。

						Toast.makeText(
								AppActivity.instance, // 当前的Activity。
								"退出失败：" + msg, // 退出失败返回的错误详细信息。
								Toast.LENGTH_LONG).show(); // 显示时长，可设置Toast.LENGTH_SHORT或Toast.LENGTH_LONG。
					}
				});

	}

	public static void initSDK(Activity sActivity) {
		try {
			// When both permissions are already granted, notifiers are registered and the SDK is
			// initialized right away. Otherwise permissions are requested with request code 1, and
			// init waits for onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(sActivity,
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(sActivity,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				initQkNotifiers();
				// 初始化SDK
				Sdk.getInstance().init(AppActivity.instance, ProductCode,
						ProductKey);
			} else {
				ActivityCompat
						.requestPermissions(
								sActivity,
								new String[] { Manifest.permission.READ_PHONE_STATE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE },
								1);
			}

		} catch (Exception e) {
			// If the permission check throws, the same request is issued, so init still happens
			// later through onRequestPermissionsResult.
			ActivityCompat
					.requestPermissions(
							sActivity,
							new String[] { Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE },
							1);
		}
		// Sdk.onCreate is forwarded on every path, including when init is still waiting on the
		// permission answer.
		Sdk.getInstance().onCreate(AppActivity.instance);
	}

	/**
	 * requestCode and grantResults are never examined, so every result routed here registers
	 * notifiers and initializes the SDK, whether granted or denied.
	 */
	public static void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// 用户已答复权限申请(允许或拒绝)，不再重复申请，直接初始化SDK
		initQkNotifiers();
		Sdk.getInstance().init(AppActivity.instance, ProductCode, ProductKey);
	}

	@SuppressLint("InlinedApi")
	public static void requestOverlayDrawPermission(Activity act, int requestCode) {
		// Opens the system overlay settings page scoped to this package. The user's choice is
		// reported to act.onActivityResult with requestCode.
		Intent intent = new Intent(
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + act.getPackageName()));

		act.startActivityForResult(intent, requestCode);
	}

	@SuppressLint("NewApi")
	public static boolean canDrawOverlayViews(Context con) {
		// Below Lollipop the method returns true without checking. On API 21–22,
		// Settings.canDrawOverlays does not exist yet, so the NoSuchMethodError falls back to the
		// reflective AppOps check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		} else {
			try {
				return Settings.canDrawOverlays(con);
			} catch (NoSuchMethodError e) {
				return canDrawOverlaysUsingReflection(con);
			}
		}
	}

	/**
	 * Calls the hidden AppOpsManager.checkOp through reflection. Any failure (missing method,
	 * access or invoke error, null service) is swallowed and yields false.
	 */
	public static boolean canDrawOverlaysUsingReflection(Context context) {
		boolean result = false;
		try {
			AppOpsManager manager = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			Method checkOp = AppOpsManager.class.getMethod("checkOp",
					int.class, int.class, String.class);
			// AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) checkOp.invoke(manager, 24,
					Binder.getCallingUid(),
					context.getApplicationContext().getPackageName());

			// Only MODE_ALLOWED counts as permission. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED
			// all return false.
			result = (AppOpsManager.MODE_ALLOWED == mode);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The argument is only null-checked. The login itself always runs against
	 * AppActivity.instance, and its result arrives in the LoginNotifier.
	 */
	public static void loginSDK(Activity sActivity) {
		if (sActivity != null) {
			// 调用SDK登录流程
			User.getInstance().login(AppActivity.instance);
		}
	}

	public static void reloginSDK(Activity sActivity) {
	}

	/**
	 * When the SDK shows its own exit dialog, exit is called directly. Otherwise a local confirm
	 * dialog guards it. In both cases a successful exit reaches ExitNotifier.onSuccess, which
	 * finishes the activity and kills the process. "取消" only dismisses the dialog.
	 */
	public static void onBackPressed() {
		if (QuickSDK.getInstance().isShowExitDialog()) {
			Sdk.getInstance().exit(AppActivity.instance);
		} else {
			new AlertDialog.Builder(AppActivity.instance)
					.setTitle("退出")
					.setMessage("是否退出游戏?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Sdk.getInstance().exit(
											AppActivity.instance);
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	public static void enterWaitingScene() {
		// Tells Lua to show the waiting scene while a new login is in progress.
		LuaJavaBridge.pushPlatformFunc("onEnterWaiting" + "|" + "true");
	}

	/**
	 * Resends device info to Lua, then POSTs the SDK credentials as JSON to userlogin_url +
	 * "/playerAuth" with a 15000 ms timeout. The response handler processes the announcement
	 * first, then the server list, then the player login key. Each of these steps is skipped or
	 * fails independently according to the catches below.
	 */
	public static void onLogin(String id, final String token,
			final String channelid, final String app) {
		initPlatformParams(AppActivity.instance);
		_account = id;
		_token = token;
		Activity sActivity = AppActivity.instance;
		try {
			String url = sActivity.getString(com.torvavia.shengma.R.string.userlogin_url)
					+ "/playerAuth";
			JSONObject params = new JSONObject();
			params.put("deviceOs", Build.VERSION.RELEASE);
			params.put("deviceVender", Build.MANUFACTURER);
			params.put("deviceId", YileUtil.getUUID(sActivity));
			params.put("deviceType", Build.MODEL);
			params.put("token", token);
			params.put("accountId", id);
			params.put("sdk", channelid);
			params.put("app", app);
			params.put("sku",
					sActivity.getString(com.torvavia.shengma.R.string.app_sku));
			// Sends the cached versions, or "0" when nothing has been stored under that key yet.
			params.put("serverVersion", YileUtil.getStringForKey(sActivity,
					"serverVersion", "0"));
			params.put("anncVersion", YileUtil.getStringForKey(sActivity,
					"anncVersion", "0"));
			params.put("dist", sActivity.getString(com.torvavia.shengma.R.string.platform_id));
			params.put("versionCode",
					sActivity.getString(com.torvavia.shengma.R.string.game_version_code));
			params.put("versionName",
					sActivity.getString(com.torvavia.shengma.R.string.game_version_name));
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.setTimeout(15000);
			asyncHttpClient.addHeader("Content-Type", "application/json");

			asyncHttpClient.post(sActivity, url, new StringEntity(
					params.toString()), "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								JSONObject response) {
							try {
								// Code 0 is success here. Any other code shows the server's
								// "message" text as a toast, and nothing is sent to Lua.
								if (response.getInt("code") == 0) {
									JSONObject data = response
											.optJSONObject("data");
									Log.e(TAG, "=========annc=======>>"
											+ data.optString("anncInfo"));
									// Starts from the cached announcement version. If the response
									// carries anncInfo, the new version is stored and its text
									// overwrites annc.json in private storage. Either way, Lua
									// gets exactly one "onAnnc" with the resulting version.
									String anncVersion = YileUtil
											.getStringForKey(sActivity,
													"anncVersion", "0");
									// isNull is true both for a missing key and for an explicit
									// JSON null, so either form skips this block.
									if (!data.isNull("anncInfo")) {
										JSONObject anncInfo = data
												.optJSONObject("anncInfo");
										anncVersion = anncInfo
												.optString("version");
										String annc = anncInfo.optString("annc");
										YileUtil.setStringForKey(sActivity,
												"anncVersion", anncVersion);
										try (FileOutputStream fout = sActivity
												.openFileOutput("annc.json",
														Context.MODE_PRIVATE)) {
											// String.getBytes() uses the platform default charset,
											// which is UTF-8 on Android.
											fout.write(annc.getBytes());
										}
									}
									LuaJavaBridge
											.pushPlatformFunc("onAnnc" + "|"
													+ anncVersion);

									if (!data.isNull("serverInfo")) {

										JSONObject serverInfo = data
												.optJSONObject("serverInfo");
										String serverVersion = serverInfo
												.optString("version");
										JSONArray servers = serverInfo
												.optJSONArray("servers");
										// 将服务器列表写成Lua表格式
										String serverStr = "{";
										for (int i = 0; i < servers.length(); ++i) {
											JSONObject jo = servers
													.getJSONObject(i);
											serverStr += "{";
											for (Iterator<String> iterator = jo.keys(); iterator
													.hasNext();) {
												String json_key = iterator
														.next();
												Object json_value = jo
														.get(json_key);
												serverStr += json_key + "=\""
														+ json_value.toString()
														+ "\",";
											}
											// Removes the comma left after the last field of this
											// server entry.
											serverStr = serverStr.substring(0,
													serverStr.length() - 1);
											serverStr += "},";
										}
										// With no servers, the string is still just "{". Cutting a
										// character here would remove the opening brace, so the
										// empty case yields "{}".
										if (servers.length() > 0) {
											serverStr = serverStr.substring(0,
													serverStr.length() - 1);
										}
										serverStr += "}";
										// The file is named .json but holds the Lua table text
										// built above, and each login overwrites it.
										try (FileOutputStream fout = sActivity
												.openFileOutput("serverList.json",
														Context.MODE_PRIVATE)) {
											fout.write(serverStr.getBytes());
										}
									}

									// _uniqueKey takes the loginKey even when it is empty. Lua is
									// sent "onLogin|loginKey|token" only when the key is
									// non-empty.
									JSONObject player = data
											.optJSONObject("player");
									String loginKey = player
											.optString("loginKey");
									String loginToken = player.optString("token");
									_uniqueKey = loginKey;
									if (loginKey.length() > 0) {
										LuaJavaBridge
												.pushPlatformFunc("onLogin"
														+ "|" + loginKey + "|"
														+ loginToken);
									}
								} else {
									Toast.makeText(
											sActivity,
											response.getString("message"),
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								// A JSONException, for example a missing "code" or "message",
								// shows a dialog: confirm exits the process, and cancel resets
								// mShowExit. File errors and null objects, such as a missing
								// "data" or "player", are only logged, so Lua gets no onLogin.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										sActivity);
								builder.setTitle("提示");
								builder.setMessage("登录验证失败");
								builder.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												System.exit(0);
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mShowExit = false;
											}
										});
								builder.setCancelable(true);
								builder.show();
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								Log.e(TAG, "文件未找到");
								e.printStackTrace();
							} catch (IOException e) {
								Log.e(TAG, "文件写入出错");
								e.printStackTrace();
							} catch (NullPointerException e) {
								Log.e(TAG, "出现了空对象");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// Covers transport errors, non-2xx statuses and unparsable bodies.
							// There is no retry: confirm exits the process, and back or
							// outside-tap only dismisses the dialog.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									sActivity);
							builder.setTitle("提示");
							builder.setMessage("登录验证出现异常，请联系管理员。");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											System.exit(0);
										}
									});
							builder.setCancelable(true);
							builder.show();
							Log.d(TAG, "failure" + statusCode);
						}
					});

		} catch (JSONException e) {
			// These catch errors while building the request, such as JSON puts or entity encoding.
			// They are only printed, and no request is sent.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void logoutSDK(Activity sActivity) {
		// The outcome arrives in the LogoutNotifier, which shows the waiting scene and reopens the
		// SDK login.
		User.getInstance().logout(AppActivity.instance);
	}

	/**
	 * Both arguments are ignored, and the call behaves exactly like a back press.
	 */
	public static void showExit(Activity sActivity, boolean isingame) {
		onBackPressed();
	}

	/**
	 * Creates an order on the game server, then starts SDK payment. The signed request goes to
	 * "/order/createOrder". On code 200, the reply's "message" is the order id, the role is
	 * re-reported, and Payment.pay is started with that id.
	 */
	public static void getOrder(Activity sActivity, String name, int price,
			int number, String account, String productid) {
		try {
			String secretKey = "YOUR_SECRET_KEY";

			JSONObject params = new JSONObject();
			params.put("doit", "createOrder");
			params.put("sku",
					sActivity.getString(com.torvavia.shengma.R.string.app_sku));
			params.put("distributorid", sActivity.getString(com.torvavia.shengma.R.string.platform_id));
			params.put("uniqueKey", account);
			params.put("seedname", mSeedName);
			params.put("roleName", URLEncoder.encode(mRoleName));
			params.put("serverid", mZoneId);
			params.put("deviceid", YileUtil.getUUID(sActivity));
			// The server receives price × number × 100 as a string. For example, price 6 and
			// number 2 gives "1200".
			params.put("money", price * number * 100 + "");
			params.put("goodname", URLEncoder.encode(name));
			params.put("time", System.currentTimeMillis() / 1000 + "");

			// This list must name exactly the signed params. "ticket" is left out because it is
			// added after signing. Sorted, the order is deviceid, distributorid, doit, goodname,
			// money, roleName, seedname, serverid, sku, time, uniqueKey.
			String[] key = { "sku", "distributorid", "uniqueKey", "seedname",
					"roleName", "serverid", "deviceid", "money", "goodname",
					"time", "doit" };

			// 按键名排序后拼接签名串
			Arrays.sort(key);
			String keyString = "";
			// Builds key=value pairs joined by '&' with no trailing '&'. roleName and goodname
			// appear here already URL-encoded, exactly as they were put into params.
			for (int i = 0; i < key.length; ++i) {
				if (i == key.length - 1) {
					keyString += key[i] + "=" + params.get(key[i]);
				} else {
					keyString += key[i] + "=" + params.get(key[i]) + "&";
				}
			}
			String url = sActivity.getString(com.torvavia.shengma.R.string.userlogin_url)
					+ "/order/createOrder";
			// The ticket is the MD5 of the secret key followed by the sorted string. Because it is
			// added after the loop, it is not part of what it signs.
			params.put("ticket", YileUtil.MD5(secretKey + keyString));
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.addHeader("Content-Type", "application/json");
			asyncHttpClient.post(sActivity, url,
					new StringEntity(params.toString()), "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(
								int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								// This endpoint reports success as 200, unlike playerAuth, which
								// uses 0.
								if (response.getInt("code") == 200) {
									String orderId = response
											.getString("message");
									Log.e(TAG, "[   获取订单成功    ]");
									Log.e(TAG, "[   订单号:" + orderId + "    ]");
									Log.e(TAG, "[   吊起SDK充值界面    ]");
									// The SDK amount is price × number without the ×100. For price
									// 6 and number 2, the SDK gets 12 while the server got 1200.
									int yuanPrice = price * number;
									try {
										// Rebuilds the role from the cached static fields and
										// reports it as an update (false) so the SDK has current
										// role data right before paying.
										GameRoleInfo roleInfo = new GameRoleInfo();
										roleInfo.setServerID(mZoneIndex);
										roleInfo.setServerName(mZoneName);
										roleInfo.setGameRoleName(mRoleName);
										roleInfo.setGameRoleID(mSeedId);
										roleInfo.setGameUserLevel("" + mRoleLevel);
										roleInfo.setVipLevel("" + mRoleVipLevel);
										roleInfo.setGameBalance("0");
										roleInfo.setGameUserLevel("" + mRoleLevel);
										roleInfo.setPartyName("0");
										roleInfo.setRoleCreateTime("" + mRoleCreateTime);
										roleInfo.setPartyId("1100");
										roleInfo.setGameRoleGender("男");
										roleInfo.setGameRolePower("38");
										roleInfo.setPartyRoleId("11");
										roleInfo.setPartyRoleName("帮");
										roleInfo.setProfessionId("38");
										roleInfo.setProfession("法师");
										roleInfo.setFriendlist("无");
										User.getInstance().setGameRoleInfo(AppActivity.instance, roleInfo, false);
										
										OrderInfo orderInfo = new OrderInfo();
										// Dashes are stripped for the SDK's CP order id. The
										// unaltered server id travels in the extras params.
										orderInfo.setCpOrderID(orderId.replace("-", ""));
										orderInfo.setGoodsName(name);
										orderInfo.setGoodsDesc(name);
										orderInfo.setCount(number);
										orderInfo.setAmount(yuanPrice);
										orderInfo.setGoodsID(productid);
										orderInfo.setExtrasParams(orderId);
										Payment.getInstance().pay(AppActivity.instance, orderInfo, roleInfo);

									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									// A non-200 code shows the server message in a toast and logs
									// it. No payment is started.
									String message = response
											.getString("message");
									Toast.makeText(sActivity,
											"创建订单失败:" + message,
											Toast.LENGTH_SHORT).show();
									Log.d(TAG, message);
								}
							} catch (JSONException e) {
								Toast.makeText(sActivity,
										"创建订单异常,请联系管理员  .",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(
								int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Toast.makeText(
									sActivity,
									"创建订单失败，请尝试重新发起充值。多次未成功 请联系管理员。",
									Toast.LENGTH_SHORT).show();
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}
					});
		} catch (Exception e) {
			// Catches any exception while building or signing the request, including role fields
			// that are still null. The user sees a toast, and no order is sent.
			Toast.makeText(sActivity,
					"创建订单异常,请联系管理员  .",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Payment entry point for Lua. It goes straight into the order-then-pay flow of getOrder.
	 */
	public static void payForVcoin(Activity sActivity, String name, int price,
			int number, String account, String productid) {
		getOrder(sActivity, name, price, number, account, productid);
	}

	/**
	 * Caches the full role, including a separate zone index and fight value, then acts by subType.
	 * Type 3 reports a created role (true), types 4 and 5 report an update (false), type 6 sends a
	 * server log through doReportLocal, and any other type only updates the cache.
	 */
	public static void submitExtendDataExtend(Activity sActivity, int subType,
			String seedId, String seedName, String roleName, String roleLevel,
			String zoneId, String zoneIndex, String zoneName, long ctime,
			long utime, int viplv, long fight) throws JSONException {

		// Prefixing "" turns a null argument into the text "null". roleLevel and the zone fields
		// are copied as-is and can stay null.
		mSeedId = "" + seedId;
		mSeedName = "" + seedName;
		mRoleName = "" + roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneIndex = zoneIndex;
		mZoneName = zoneName;
		mRoleCreateTime = ctime;
		mRoleLvUpTime = utime;
		mRoleVipLevel = viplv;
		mFight = fight;

		GameRoleInfo roleInfo = new GameRoleInfo();
		roleInfo.setServerID(mZoneIndex);
		roleInfo.setServerName(mZoneName);
		roleInfo.setGameRoleName(mRoleName);
		roleInfo.setGameRoleID(mSeedId);
		roleInfo.setGameUserLevel("" + mRoleLevel);
		roleInfo.setVipLevel("" + mRoleVipLevel);
		roleInfo.setGameBalance("0");
		roleInfo.setGameUserLevel("" + mRoleLevel);
		roleInfo.setPartyName("0");
		roleInfo.setRoleCreateTime("" + mRoleCreateTime);
		roleInfo.setPartyId("1100");
		roleInfo.setGameRoleGender("男");
		roleInfo.setGameRolePower("38");
		roleInfo.setPartyRoleId("11");
		roleInfo.setPartyRoleName("帮");
		roleInfo.setProfessionId("38");
		roleInfo.setProfession("法师");
		roleInfo.setFriendlist("无");
		switch (subType) {
		// 创建角色
		case 3:
			User.getInstance().setGameRoleInfo(AppActivity.instance, roleInfo,
					true);
			break;
		case 4:
			User.getInstance().setGameRoleInfo(AppActivity.instance, roleInfo,
					false);
			break;
		case 5:
			User.getInstance().setGameRoleInfo(AppActivity.instance, roleInfo,
					false);
			break;
		case 6:
			// seedName is passed in doReportLocal's roleId position, so the server's roleId field
			// carries the seed name. The fight value comes from the cache just set.
			doReportLocal(sActivity, subType, seedName, roleName, roleLevel,
					zoneId, zoneName, ctime, utime, viplv, mFight);
			break;
		default:
			break;
		}

	}

	/**
	 * Shorter role report: zoneId also serves as the zone index, mFight is left unchanged, and the
	 * SDK always receives an update (false).
	 */
	public static void submitExtendData(Activity sActivity, String seedId,
			String seedName, String roleName, String roleLevel, String zoneId,
			String zoneName, long ctime, long utime, int viplv) {
		mSeedId = "" + seedId;
		mSeedName = "" + seedName;
		mRoleName = "" + roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneIndex = zoneId;
		mZoneName = zoneName;
		mRoleCreateTime = ctime;
		mRoleLvUpTime = utime;
		mRoleVipLevel = viplv;

		GameRoleInfo roleInfo = new GameRoleInfo();
		roleInfo.setServerID(mZoneIndex);
		roleInfo.setServerName(mZoneName);
		roleInfo.setGameRoleName(mRoleName);
		roleInfo.setGameRoleID(mSeedId);
		roleInfo.setGameUserLevel("" + mRoleLevel);
		roleInfo.setVipLevel("" + mRoleVipLevel);
		roleInfo.setGameBalance("0");
		roleInfo.setGameUserLevel("" + mRoleLevel);
		roleInfo.setPartyName("0");
		roleInfo.setRoleCreateTime("" + mRoleCreateTime);
		roleInfo.setPartyId("1100");
		roleInfo.setGameRoleGender("男");
		roleInfo.setGameRolePower("38");
		roleInfo.setPartyRoleId("11");
		roleInfo.setPartyRoleName("帮");
		roleInfo.setProfessionId("38");
		roleInfo.setProfession("法师");
		roleInfo.setFriendlist("无");
		User.getInstance().setGameRoleInfo(AppActivity.instance, roleInfo, false);

	}

	public static void switchToolBar(Activity sActivity, boolean isShow) {
	}

	/**
	 * POSTs a role log to "/notifyRolelog". It sends the server loginKey and SDK token from the
	 * last onLogin, so before any login both fields are empty strings. Success is ignored and
	 * failure is only logged.
	 */
	private static void doReportLocal(Activity sActivity, int subType,
			String roleId, String roleName, String roleLevel, String zoneId,
			String zoneName, long ctime, long utime, int viplv, long fight) {
		try {
			JSONObject params = new JSONObject();
			params.put("loginKey", _uniqueKey);
			params.put("token", _token);
			params.put("subType", "" + subType);
			params.put("roleId", roleId);
			params.put("roleName", URLEncoder.encode(roleName));
			params.put("roleLevel", roleLevel);
			params.put("zoneId", zoneId);
			params.put("zoneName", URLEncoder.encode(zoneName));
			params.put("ctime", "" + ctime);
			params.put("utime", "" + utime);
			params.put("dist", sActivity.getString(com.torvavia.shengma.R.string.platform_id));
			params.put("sku",
					sActivity.getString(com.torvavia.shengma.R.string.app_sku));
			// vipLevel and fight go out as JSON numbers, while every other field is sent as a
			// string.
			params.put("vipLevel", viplv);
			params.put("fight", fight);
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.addHeader("Content-Type", "application/json");
			String url = sActivity.getString(com.torvavia.shengma.R.string.userlogin_url) + "/notifyRolelog";
			asyncHttpClient.post(sActivity, url, new StringEntity(
					params.toString()), "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(
								int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFailure(
								int statusCode,
								cz.msebera.android.httpclient.Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.e(TAG, "数据上报异常");
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}
					});
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These forwarders pass lifecycle events to the SDK and must be called from the matching
	 * callbacks of the game activity.
	 */
	public static void onStart() {
		Sdk.getInstance().onStart(AppActivity.instance);
	}

	public static void onRestart() {
		Sdk.getInstance().onRestart(AppActivity.instance);
	}

	public static void onResume() {
		Sdk.getInstance().onResume(AppActivity.instance);
	}

	public static void onPause() {
		Sdk.getInstance().onPause(AppActivity.instance);
	}

	public static void onStop() {
		Sdk.getInstance().onStop(AppActivity.instance);
	}

	public static void onDestroy() {
		Sdk.getInstance().onDestroy(AppActivity.instance);
	}

}
