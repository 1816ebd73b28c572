/*
 * Hosts the app's four bottom tabs (messages, analysis, products, mine) in a TabHost whose panes
 * are fragments declared in the layout, and handles push-connection and account events through
 * overridden callbacks. onCreate inflates the layout, sets up the TabHost and builds the tabs, and
 * onTabChanged then records the visible tab and calls into the conversation or mine fragment. When
 * SettingUtils reports a check is due, onResume asks the server for upgrade info and starts
 * AppUpgradeService if a higher version code with a URL comes back. An unbound-device auth failure
 * or a login elsewhere clears the stored phone number and device uid and returns to LoginActivity.
 */
package com.zenvator.coberim;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.parse.UpgradeInfo;
import com.zenvator.coberim.parse.UpgradeInfoParser;
import com.zenvator.coberim.service.AppUpgradeService;
import com.zenvator.coberim.ui.AnalysisFragment;
import com.zenvator.coberim.ui.BaseFragmentActivity;
import com.zenvator.coberim.ui.ConversationFragment;
import com.zenvator.coberim.ui.MineFragment;
import com.zenvator.coberim.ui.ProductFragmentNew;
import com.zenvator.coberim.util.ConfigConstant;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.BrileNoClient;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.util.SettingUtil;
import org.xml.sax.SAXException;

public class MainActivity extends BaseFragmentActivity implements android.widget.TabHost.OnTabChangeListener
{

	private static final String TAG = MainActivity.class.getSimpleName();

	private ConversationFragment conversationFragment;
	private AnalysisFragment analysisFragment;
	private ProductFragmentNew productFragment;
	private MineFragment mineFragment;



	@ViewInject(id = android.R.id.tabs)
	TabWidget mTabWidget;

	@ViewInject(id = android.R.id.tabcontent)
	FrameLayout shareContentLayout;

	@ViewInject(id = android.R.id.tabhost)
	TabHost mTabHost;

	/**
	 * Starts as Conversation, matching the first tab added in initTab, and is updated from the tab
	 * id in onTabChanged.
	 */
	private PageTabType tabType = PageTabType.Conversation;


	private NetworkUtil networkUtil;
	private User self;

	/**
	 * 标签页枚举
	 */
	public static enum PageTabType
	{
		/**
		 * 会话
		 */
		Conversation,
		/**
		 * 分析
		 */
		Analysis,
		/**
		 * 产品
		 */
		Product,
		/**
		 * 我的
		 */
		Mine


	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_tab);
		// setup() has to run before the addTab calls in initTab, because a TabHost outside a
		// TabActivity is not linked to its tab widget and content frame until then.
		mTabHost.setup();
		self = SettingUtils.getInstance(this).getCurrentUser();
		initTab();

		networkUtil = new NetworkUtil();

	}

	/**
	 * 初始化Tabs
	 */
	private void initTab()
	{

		// Each tab inflates its own copy of the same item layout, so the four indicators never
		// share views; the null parent leaves layout params to the TabHost when it attaches them.
		View conversationView = LayoutInflater.from(this).inflate(R.layout.layout_home_tab_item, null);

		View analysisView = LayoutInflater.from(this).inflate(R.layout.layout_home_tab_item, null);

		View productView = LayoutInflater.from(this).inflate(R.layout.layout_home_tab_item, null);

		View mineView = LayoutInflater.from(this).inflate(R.layout.layout_home_tab_item, null);

		ImageView conversationTvImg = (ImageView) conversationView.findViewById(R.id.tab_item_image);
		conversationTvImg.setBackgroundResource(R.drawable.tab_icon_conversation_selector);
		ImageView analysisTvImg = (ImageView) analysisView.findViewById(R.id.tab_item_image);
		analysisTvImg.setBackgroundResource(R.drawable.tab_icon_analysis_selector);
		ImageView productTvImg = (ImageView) productView.findViewById(R.id.tab_item_image);
		productTvImg.setBackgroundResource(R.drawable.tab_icon_product_selector);
		ImageView mineImg = (ImageView) mineView.findViewById(R.id.tab_item_image);
		mineImg.setBackgroundResource(R.drawable.tab_icon_settings_selector);

		TextView conversationText = (TextView) conversationView.findViewById(R.id.tab_name);
		conversationText.setText("消息");
		TextView analysisText = (TextView) analysisView.findViewById(R.id.tab_name);
		analysisText.setText("分析");
		TextView productText = (TextView) productView.findViewById(R.id.tab_name);
		productText.setText("产品");
		TextView mineText = (TextView) mineView.findViewById(R.id.tab_name);
		mineText.setText("我的");

		// These tags are the ids onTabChanged compares against, and the add order fixes the tab
		// indices 0 to 3; setContent with a view id shows the fragment container having that id.
		mTabHost.addTab(mTabHost.newTabSpec("conversation").setIndicator(conversationView)
				.setContent(R.id.conversationFragment));
		mTabHost.addTab(mTabHost.newTabSpec("analysis").setIndicator(analysisView).setContent(R.id.analysisFragment));
		mTabHost.addTab(mTabHost.newTabSpec("product").setIndicator(productView).setContent(R.id.productFragment));
		mTabHost.addTab(mTabHost.newTabSpec("mine").setIndicator(mineView).setContent(R.id.mineCenterFragment));

		// The listener is set after the tabs exist, so the automatic selection of the first tab
		// during addTab does not reach onTabChanged and conversationFragment stays null until a
		// real tab switch or a back press.
		mTabHost.setOnTabChangedListener(this);

		analysisFragment = (AnalysisFragment) getSupportFragmentManager().findFragmentById(R.id.analysisFragment);
		
		// Hands the analysis tab's indicator view to the fragment declared under
		// R.id.analysisFragment.
		analysisFragment.SetUnReadLabel(analysisView);
		initConnection();
	}

	View conversation_neterror_icon;
	View conversation_loading_icon;
	TextView conversation_loading_text;

	/**
	 * Only caches the three conversation status views by id from the activity's layout.
	 */
	private void initConnection()
	{
		conversation_loading_text = (TextView) findViewById(R.id.conversation_loading_text);
		conversation_neterror_icon = findViewById(R.id.conversation_neterror_icon);
		conversation_loading_icon = findViewById(R.id.conversation_loading_icon);
	}
	@Override
	 protected void onResume()
	{
		// SaveCheckAppUpgradeInfo below runs only when a newer version is found, not after every
		// successful response.
		if(SettingUtils.getInstance(this).IsNeedCheckAppUpgradeInfo(MainActivity.this)){
			networkUtil.apiGetUpgrade(this, new AjaxCallBack<String>()
			{

				@Override
				public void onFailure(Throwable t, String strMsg)
				{
					super.onFailure(t, strMsg);
				}

				@Override
				public void onSuccess(String t)
				{
					// An empty response is skipped; a parse failure prints its trace and leaves
					// info null, so no upgrade starts.
					if(!StringUtils.GetInstance(MainActivity.this).IsEmpty(t)){
						//解析对象
						UpgradeInfo info = null;
						try
						{
			                UpgradeInfoParser parser = new UpgradeInfoParser();
			                info = parser.parser(t);                                                         
						}
						catch (IOException e)
						{
							info = null;
							e.printStackTrace();
						}
						catch (ParserConfigurationException e)
						{
							info = null;
							e.printStackTrace();
						}
						catch (SAXException e)
						{
							info = null;
							e.printStackTrace();
						}
											
		                if(info != null){
		                	// Example: installed versionCode 12 and server version "13" gives 13 >
		                	// 12, so the download starts; a server value like "1.3" fails
		                	// parseInt, becomes -1 and never triggers an upgrade.
		                	int currVersion = MainActivity.getVersion(MainActivity.this);
	                		int netVersion;
	                		try
	                		{
	                			netVersion = Integer.parseInt(info.getVersion());
	                		}
	                		catch (NumberFormatException e)
	                		{
	                			netVersion = -1;
	                			e.printStackTrace();
	                		}
	                		if (netVersion > currVersion)
	                		{
	                			//获取版本成功,保存检查结果
	                			SettingUtils.getInstance(MainActivity.this).SaveCheckAppUpgradeInfo(MainActivity.this);
	                			String upgradeUrl = info.getUrl();
		                		if(!StringUtils.GetInstance(MainActivity.this).IsEmpty(upgradeUrl)){
		                			  Intent mIntent = new Intent(MainActivity.this, AppUpgradeService.class);
		                			  mIntent.putExtra(AppUpgradeService.KEY_APP_DOWNLOAD_URL, upgradeUrl);
		                			  startService(mIntent);
		                		}
		                			
	                		}
	                	
		                }
					}
					
					// The superclass callback runs after the handling above, also for empty
					// responses.
					super.onSuccess(t);
				}
				  
		});
		}
		
		super.onResume();
	}

	/**
	 * Returns this package's versionCode, or 0 when the package manager cannot find the package.
	 */
	public static int getVersion(Context context)
	{// 获取版本号
		int ver = 0;
		try
		{
			ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return ver;
	}

	/**
	 * Connects to the push server at the host and port from ConfigConstant, using the stored
	 * telephone number as user id; any exception is printed and swallowed.
	 */
	private void readyToConnectToService()
	{
		// 获得保存在本地的用户ID
		String userId = SettingUtils.getInstance(this).getTelephoneNumber();
		try
		{
			BrileNoClient.connect(this, userId, ConfigConstant.PUSH_MSG_HOST_NAME, ConfigConstant.PUSH_MSG_PORT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Clears the notification, erases the stored phone number and device uid, opens LoginActivity
	 * flagged as a login from another device and finishes this activity, returning true.
	 */
	@Override
	public boolean onUserLoggedInOnOtherDevice()
	{

		// 清除通知
		clearAllNotification();
		SettingUtils.getInstance(this).saveTelephoneNumber("");
		SettingUtil.GetInstance().SaveNewDeviceUid(this, "");
		Intent mIntent = new Intent(this, LoginActivity.class);
		mIntent.putExtra(LoginActivity.KEY_IS_LOGIN_FROM_OTHER_DEVICE, true);
		startActivity(mIntent);
		finish();
		return true;
	}

	private void clearAllNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification posted with id 1.
		mNotificationManager.cancel(1);
	}

	/**
	 * This and the next three connection callbacks only pass through to the superclass.
	 */
	@Override
	public void onConnectionFailed(Exception e)
	{
		super.onConnectionFailed(e);
	}

	@Override
	public void onNetworkChanged(boolean isExistsNetwork)
	{
		super.onNetworkChanged(isExistsNetwork);
	}

	@Override
	public void onConnectionClosed()
	{
		super.onConnectionClosed();
	}

	@Override
	public void onConnectionSuccessful()
	{
		super.onConnectionSuccessful();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the first, non-repeated ACTION_DOWN of the back key is consumed here; every other
		// event goes to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Looked up lazily because the field is null until the first onTabChanged.
			if(conversationFragment == null)
			{
				conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversationFragment);
			}
			// Back first closes an open search layout; otherwise moveTaskToBack(true) sends the
			// task to the background instead of finishing the activity.
			if(conversationFragment!=null&&conversationFragment.isDisplaySearch())
				conversationFragment.closeSearchLayout();
			else
			 moveTaskToBack(true);
			return true;
		}

		return super.dispatchKeyEvent(event);
		
	}

	public void startGetMsg()
	{
	}

	public void hideBottomBar()
	{
		// GONE lets the tab content take the space the bar occupied; showBottomBar restores it.
		mTabWidget.setVisibility(View.GONE);
	}

	public void showBottomBar()
	{
		mTabWidget.setVisibility(View.VISIBLE);
	}

	
	@Override
	public void onTabChanged(String tabId)
	{
		// The fragments are looked up again on every tab change and cached in the fields that
		// dispatchKeyEvent also reads.
		conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversationFragment);
		productFragment = (ProductFragmentNew) getSupportFragmentManager().findFragmentById(R.id.productFragment);
		mineFragment = (MineFragment) getSupportFragmentManager().findFragmentById(R.id.mineCenterFragment);
		if ("conversation".equalsIgnoreCase(tabId))
		{
			tabType = PageTabType.Conversation;

				// Switching to the messages tab asks the conversation fragment for its delayed
				// font-size refresh.
				conversationFragment.delayToRefreshFontSize();

		}
		else if ("analysis".equalsIgnoreCase(tabId))
		{
			tabType = PageTabType.Analysis;
		}
		else if ("product".equalsIgnoreCase(tabId))
		{
			tabType = PageTabType.Product;
		}
		else
		{
			// Any tag other than the first three lands here, which among the added tabs is only
			// "mine".
			tabType = PageTabType.Mine;
			mineFragment.getMsgTotal();
		}

	}



	@Override
	public void onMessageReceived(CChatMessage message)
	{
		// The sound and vibration alert runs before the message is passed to the superclass.
		readyToAudioAndVibrateRem();
		super.onMessageReceived(message);
	}
	private void readyToAudioAndVibrateRem()
	{	
		// 判断通知声音是否开启
		if (SettingUtils.getInstance(this).isMsgAudioRemEnable())
		{
			// 播放声音提示
			Util.getInstance(this).playNotificationRem();
		}
		
		// 判断震动是否开启
		if (SettingUtils.getInstance(this).isMsgVibrateEnable())
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern values are milliseconds: wait 10, vibrate 100, wait 20, vibrate 200; repeat
			// index -1 plays it once.
			long[] pattern = {10, 100, 20, 200};
			vibrator.vibrate( pattern, -1 );
		}
	}
	
	@Override
	public void onAuthFailed(Exception e)
	{
		// Only a DeviceNotBindException disconnects, clears the device uid and logs the user out;
		// the superclass is called in every case, including a null exception.
		if (e != null)
		{
			if (e instanceof DeviceNotBindException)
			{
				try
				{
					CChatConnectorManager.getManager(this).disconnect(true);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				SettingUtil.GetInstance().SaveNewDeviceUid(this, "");
				onUserLoggedInOnOtherDevice();
			}
		}
		super.onAuthFailed(e);
	}

	@Override
		public void onAuthSuccessful(AuthResult authResult)
		{
		// The phone number from the auth result becomes both the stored phone number and the saved
		// user's id and name; the writes run on a new thread, so the superclass callback below may
		// run before they finish.
		final String uid = authResult.getUser().getTel();
		new Thread()
		{
			public void run() 
			{
				SettingUtils.getInstance(MainActivity.this).saveTelephoneNumber(uid);
				User user = new User();
				user.setUserId(uid);
				user.setUserName(uid);
				UserDBHandler.getInstance(MainActivity.this).loginAndSaveUser(user);
			}
		}.start();
		super.onAuthSuccessful(authResult);
		}

}
