/*
 * Start screen of a magazine maker. It wires the menu buttons, copies a bundled archive into a
 * working folder on first run, and shows a server announcement in a popup web page. Two preference
 * stores hold the shared state: sp keeps the current project's pages and template, and spdl keeps
 * login data and the announcement host. Worker threads create a project, open a project, log in or
 * fetch the announcement, then send a message code from 0 to 3 to handler. Handler then runs on
 * the main thread and either opens the editor activity or updates the popup and buttons.
 */
package com.evriren.Makebooks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cm.books.modes.ModDialog;
import cm.books.modes.MyBrowser;
import cm.books.modes.OpenDialog;
import cm.books.modes.ZCBrowser;

import com.Image.EncodingDetect;
import com.selterix.Main.EMain;
import com.selterix.Main.EditData;
import com.baidu.kirin.CheckUpdateListener;
import com.baidu.kirin.PostChoiceListener;
import com.baidu.kirin.StatUpdateAgent;
import com.baidu.kirin.objects.KirinCheckState;
import com.baidu.mobstat.StatService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class MainActivity extends Activity implements CheckUpdateListener, PostChoiceListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the template picker
     * and the project picker apart by these values.
     */
    private static final int FILE_MODE = 0x00;
    protected static final int FILE_OPEN = 0x02;
    public static final String RESULT_PATH = "RESULT_PATH";//回传目录的复合地址
    private PopupWindow popup;
    private LinearLayout layout;
    /**
     * Evaluated once, when the class loads, so it does not follow later mounting or unmounting of
     * the card.
     */
    private static boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    Button loginButton;
    Button reloginButton;
    /**
     * sp holds the project being built (page count, titles, template paths); spdl holds the login
     * id, credentials and announcement host; the two are kept in separate preference files.
     */
    private SharedPreferences sp;
    private SharedPreferences spdl;
    private WebView webView;
    private Handler mHandler = new Handler();
    /**
     * Starts at 10 but Load replaces it with the page count typed in the create dialog before
     * anything reads it.
     */
    private int bookCount = 10;
    /**
     * mbpath, name and pages are filled by the create dialog on the main thread and read later by
     * Load on the worker thread.
     */
    String mbpath = "";
    String name = "";
    String pages = "";
    String webname = "";
    String webpwd = "";
    public ProgressDialog myDialog = null;
    /**
     * Holds the login status text that checkLogin sets and message 3 shows as a toast, not an
     * address.
     */
    private String url = "";
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views that worker threads must not. Codes 0 and 2 open the editor and close
     * this screen, 1 shows the announcement, and 3 reports a login.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent iv = new Intent(MainActivity.this, EMain.class);
                    startActivity(iv);
                    MainActivity.this.finish();
                    break;
                case 1:
                    String url2 = spdl.getString("ggweb", null);
                    if (url2 != null) {
                        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                        webView.loadUrl("http://" + url2);
                    }
                    break;
                case 2:
                    Intent is = new Intent(MainActivity.this, EMain.class);
                    startActivity(is);
                    MainActivity.this.finish();
                    break;
                case 3:
                    Toast toast = Toast.makeText(getApplicationContext(), url, Toast.LENGTH_SHORT);
                    toast.show();
                    // An id of 1, which is also the default when nothing is stored, counts as not
                    // logged in; any other stored id switches the login button to the user-space
                    // label.
                    int d = spdl.getInt("id", 1);
                    if (d != 1) {
                        loginButton.setText("进入用户空间");
                        reloginButton.setVisibility(View.VISIBLE);
                    } else {
                        reloginButton.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private UpdateDialog updateDialog;

    /**
     * The order matters: the layout and both preference stores must exist before butclick reads
     * them, and announcementDialog must build popup and webView before fetchAnnouncement's thread
     * can post message 1, which uses them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        layout = (LinearLayout) findViewById(R.id.maincontainer);
        sp = getSharedPreferences("com.evriren.makes", Context.MODE_PRIVATE);
        spdl = getSharedPreferences("com.evriren.spdl", Context.MODE_PRIVATE);

        // Sets up the statistics service and its update agent; checkUpdate later answers through
        // checkUpdateResponse on this activity.
        StatService.setAppChannel(this, "QQMarket", true);
        StatUpdateAgent.setTestMode();
        StatService.setOn(this, 1);

        // 注册自动更新监听管理用户的选择
        updateDialog = new UpdateDialog(MainActivity.this, "电子杂志制作精灵",
                this);
        // 检查版本更新
        StatUpdateAgent.checkUpdate(this, true, this);

        butclick();//注册功能button事件
        releaseSdk();//释放待用SDK
        announcementDialog();//创建启动公告
        fetchAnnouncement();//连接服务器，获取广播

    }

    //功能按钮事件注册
    private Button.OnClickListener listener = new Button.OnClickListener() {
        // One listener for every menu button, chosen by view id; an id with no case shows an error
        // toast.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btntpnew:
                    Intent im = new Intent(MainActivity.this, ModDialog.class);
                    // The picker's result comes back to onActivityResult with FILE_MODE, which
                    // opens the create dialog.
                    startActivityForResult(im, FILE_MODE);//获取模组
                    break;
                case R.id.btntpjxb:
                    // Goes straight to the editor without reloading data, trusting what sp already
                    // holds; butclick shows this button only when a page count is stored.
                    Intent jx = new Intent(MainActivity.this, EMain.class);
                    startActivity(jx);
                    MainActivity.this.finish();
                    break;
                case R.id.btnopen1:
                    Intent ip = new Intent(MainActivity.this, OpenDialog.class);
                    startActivityForResult(ip, FILE_OPEN);
                    break;
                case R.id.btnapkgl:
                    Intent ia = new Intent(MainActivity.this, CankuActivity.class);
                    startActivity(ia);
                    break;
                case R.id.btnlong:
                    // When logged in, the stored name and password go to the user page in an
                    // external browser; Uri.encode escapes them, so a name such as a&b is sent as
                    // a%26b and cannot break the query.
                    int d = spdl.getInt("id", 1);
                    if (d != 1) {
                        webname = spdl.getString("webname", "");
                        webpwd = spdl.getString("webpwd", "");
                        String keys = "?action=login&username=" + Uri.encode(webname) + "&pwd=" + Uri.encode(webpwd);
                        Uri ur = Uri.parse("http://portal.example//logins.php" + keys);
                        Intent is = new Intent(Intent.ACTION_VIEW, ur);
                        startActivity(is);
                    } else {
                        loginDialog();
                    }
                    break;
                case R.id.btnlong2:
                    loginDialog();
                    break;
                case R.id.btnmodegl:
                    Intent md = new Intent(MainActivity.this, MyBrowser.class);
                    startActivity(md);
                    break;
                case R.id.btngfwz:
                    Uri ur = Uri.parse("http://www.portal.example/");
                    Intent is = new Intent(Intent.ACTION_VIEW, ur);
                    startActivity(is);
                    break;
                case R.id.btngyzz:
                    AboutDialog.show(MainActivity.this);//读取程序信息并生成介绍文字
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "发生错误！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //功能按钮注册
    public void butclick() {

        // Looks up the buttons and sets their visibility from stored state. This is called from
        // onCreate after both preference stores are assigned.
        loginButton = (Button) findViewById(R.id.btnlong);
        Button openButton = (Button) findViewById(R.id.btnopen1);
        Button openLastButton = (Button) findViewById(R.id.btntpjxb);
        reloginButton = (Button) findViewById(R.id.btnlong2);
        Button newButton = (Button) findViewById(R.id.btntpnew);
        Button templateButton = (Button) findViewById(R.id.btnmodegl);
        Button warehouseButton = (Button) findViewById(R.id.btnapkgl);
        Button siteButton = (Button) findViewById(R.id.btngfwz);
        Button aboutButton = (Button) findViewById(R.id.btngyzz);
        loginButton.setOnClickListener(listener);

        // Same rule as message 3: the re-login button appears only after a stored id other than 1.
        int d = spdl.getInt("id", 1);
        if (d != 1) {
            loginButton.setText("进入用户空间");
            reloginButton.setVisibility(View.VISIBLE);
        } else {
            reloginButton.setVisibility(View.GONE);
        }
        //加载是否有打开上次工程按钮
        int di = sp.getInt("bookys", 0);
        // A stored page count of zero, or none at all, means there is no earlier project to
        // reopen.
        if (di != 0) {
            openLastButton.setVisibility(View.VISIBLE);
        } else {
            openLastButton.setVisibility(View.GONE);
        }
        openButton.setOnClickListener(listener);
        openLastButton.setOnClickListener(listener);
        reloginButton.setOnClickListener(listener);
        newButton.setOnClickListener(listener);
        templateButton.setOnClickListener(listener);
        warehouseButton.setOnClickListener(listener);
        siteButton.setOnClickListener(listener);
        aboutButton.setOnClickListener(listener);
    }

    //创建公告弹窗
    @SuppressLint("JavascriptInterface")
    protected void announcementDialog() {

        // The popup is 300 by 300 pixels and is built hidden; message 1 later shows it centred
        // over the main container.
        View root = this.getLayoutInflater().inflate(R.layout.gg, null);
        popup = new PopupWindow(root, 300, 300);
        ImageButton button = (ImageButton) root.findViewById(R.id.webuttgb);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popup.dismiss();
            }
        });

        webView = (WebView) root.findViewById(R.id.ggbrowser);
        webView.getSettings().setJavaScriptEnabled(true);

        // The announcement page sees this object under the name make. Its methods are called on a
        // WebView thread, not the main one, so each posts its work to mHandler before starting an
        // activity.
        webView.addJavascriptInterface(new Object() {//只把这两个方法交给公告页面
            @JavascriptInterface
            public void clickOnAndroid(final int i) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri telUri = Uri.parse("tel:" + i);
                        Intent intent = new Intent(
                                Intent.ACTION_DIAL, telUri);
                        startActivity(intent);
                    }
                });

            }

            @JavascriptInterface
            public void startFunction(final String str) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri ur = Uri.parse("http://" + str);
                        Intent is = new Intent(Intent.ACTION_VIEW, ur);
                        startActivity(is);
                    }
                });

            }
        }, "make");

    }

    //开启线程连接服务器和版本
    public void fetchAnnouncement() {
        new Thread() {
            public void run() {

                // NetworkTool stores the announcement host in spdl and returns a number; a return
                // of 0 skips the announcement entirely.
                int t = NetworkTool.getServerVerCode(spdl);//连接服务器更新广播和版本
                if (t != 0) {
                    try {
                        // The returned number is scaled by 10 into milliseconds, so a value of 300
                        // waits 3000 ms before the popup is requested.
                        Thread.sleep(t * 10);
                        Message.obtain(handler, 1, "").sendToTarget();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    //创建杂志的对话框
    protected void newMagazineDialog() {

        final View tv = LayoutInflater.from(this)
                .inflate(R.layout.dialog_num, null);
        ImageView img = (ImageView) tv.findViewById(R.id.lximageView);
        // A template path longer than 3 characters loads that template's m0.jpg cover through
        // Picasso, with a loader image while loading and an error image if it fails; otherwise the
        // drawn blank cover is used.
        String path = sp.getString("newbookmds", "");
        if (path.length() > 3 && path != null) {
            Picasso.with(this).load(new File(path + "/m0.jpg")).placeholder(R.drawable.loader).error(R.drawable.wr).fit().centerCrop().into(img);
        } else {
            img.setImageBitmap(iniBitmap());
        }
        ((TextView) tv.findViewById(R.id.name_booklx)).setText("模板类型：" + sp.getString("nmbname", "空白杂志"));
        ((TextView) tv.findViewById(R.id.name_booklx2)).setText("简介：" + sp.getString("nmbnamejj", "一个自由发挥的空白杂志"));
        ((EditText) tv.findViewById(R.id.name_edita)).setText(sp.getString("nmbname", "我的杂志") + "-" + zFile.genRandomN(1));
        ((EditText) tv.findViewById(R.id.name_editb)).setText(sp.getString("nbooky", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("创建杂志:");
        builder.setView(tv);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {

                // The template path and the typed values are read into fields first, because the
                // clear on the next lines wipes every key in sp, including newbookmds and any old
                // page data.
                mbpath = sp.getString("newbookmds", "");//获取模板路径

                name = ((EditText) tv.findViewById(R.id.name_edita)).getText().toString();//获取杂志名字
                pages = ((EditText) tv.findViewById(R.id.name_editb)).getText().toString();//获取页数

                sp.edit().clear().commit();

                // OpenSdk then rebuilds sp from these fields on a worker thread.
                OpenSdk();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
            }
        });
        builder.create().show();
    }

    //创建一个空白图片
    public static Bitmap iniBitmap() {
        // Draws a 120 by 200 white cover; text aligned to the centre at x 60, half the width, with
        // its baseline at y 100.
        final int wid = 120;
        final int hei = 200;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Align.CENTER);
        p.setColor(Color.BLUE);
        p.setTextSize(10);
        Bitmap bitmap = Bitmap
                .createBitmap(wid, hei, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText("空白杂志", 60, 100, p);

        return bitmap;
    }

    //创建数据
    protected void Load() {
        // Runs on the OpenSdk worker thread after sp was cleared, and writes the fresh project
        // state.
        sp.edit().putString("bookmds", mbpath).commit();//保存模板路径
        sp.edit().putString("name0", name).commit();//保存杂志目录名字
        sp.edit().putBoolean("lambs0", true).commit();
        // name0 above keeps the name as typed, while an existing folder under WORK_PATH makes name
        // get a dash and genRandomN(3) appended before it is saved.
        String outpath = zFile.WORK_PATH + "/" + name;//检测工程名是否重复
        File outfile = new File(outpath);
        if (outfile.exists()) {
            name = name + "-" + zFile.genRandomN(3);
        }
        sp.edit().putString("name", name).commit();//保存杂志名
        sp.edit().putInt("bookmb", 1).commit();//设置自定义模板
        // A template path under 3 characters, such as the empty default, marks the project as not
        // using a template.
        if (mbpath.length() < 3) {
            sp.edit().putBoolean("lambst", false).commit();//设置是否使用模板
        } else {
            sp.edit().putBoolean("lambst", true).commit();
        }
        // A non-number here throws NumberFormatException, which OpenSdk catches, so message 0 is
        // never sent and the screen stays put. For "5", keys lambs1 to lambs5 and name1 to name5
        // are written.
        bookCount = Integer.parseInt(pages);
        sp.edit().putInt("bookys", bookCount).commit();//保存页数
        for (int i = 1; i < bookCount + 1; i++) {
            sp.edit().putBoolean("lambs" + i, true).commit();//设置控件参数
            sp.edit().putString("name" + i, "这是标题" + i).commit();//保存标题名字
        }
    }

    //加载数据
    protected void Loaddata() {


        // Reloads a saved project whose folder comes from opbookmds. Titles are the lines of
        // main.txt, and page settings come from x0.xml through xN.xml. For a page count of 3,
        // indices 0 to 3 are read, so main.txt must hold at least 4 lines.
        int di = sp.getInt("bookys", 0);
        String fpath = sp.getString("opbookmds", "");
        String[] namei = EditData.OpenFile(fpath + "/main.txt").split("\n");
        for (int i = 0; i < (di + 1); i++) {
            sp.edit().putBoolean("lambs" + i, false).commit();//设置控件参数
            sp.edit().putString("name" + i, namei[i]).commit();//保存标题名字
            String work = fpath + "/x" + i + ".xml";
            EditData.YMLoad(sp, EditData.OpenFile(work), i);
        }


    }

    //创建SDK开启线程
    public void OpenSdk() {
        // The progress dialog is shown on the main thread before the thread starts and is
        // dismissed in finally, whether or not the work succeeded.
        myDialog = ProgressDialog.show(MainActivity.this, "", "正在创建杂志……", true);
        new Thread() {

            public void run() {

                try {

                    // Load writes the project state, then OpenSdkFile unpacks the runtime files
                    // into RES_PATH; message 0 opens the editor only if both complete without
                    // throwing.
                    Load();
                    OpenSdkFile();
                    Message.obtain(handler, 0, "").sendToTarget();

                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    myDialog.dismiss();
                }
            }

        }.start();

    }

    //打开上次编辑
    public void openProject() {
        myDialog = ProgressDialog.show(MainActivity.this, "", "正在打开项目……", true);
        new Thread() {

            public void run() {

                try {

                    // Unpacks first, then loads page data; message 2 opens the editor only when
                    // both succeed.
                    OpenSdkFile();
                    Loaddata();
                    Message.obtain(handler, 2, "").sendToTarget();

                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    myDialog.dismiss();
                }
            }

        }.start();

    }

    //打开登录菜单
    protected void loginDialog() {

        final View tv = LayoutInflater.from(this)
                .inflate(R.layout.dialog_dl, null);
        // Prefills the form with the last stored credentials; the title changes when an id other
        // than 1 is stored.
        webname = spdl.getString("webname", "");
        webpwd = spdl.getString("webpwd", "");
        int d = spdl.getInt("id", 1);
        String title = "登陆服务器";
        if (d != 1) {
            title = "重新登陆";
        }
        ((EditText) tv.findViewById(R.id.name_edita)).setText(webname);
        ((EditText) tv.findViewById(R.id.name_editb)).setText(webpwd);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(tv);

        builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {

                // The typed values go into fields that login's worker thread reads through
                // checkLogin.
                webname = ((EditText) tv.findViewById(R.id.name_edita)).getText().toString();//获取用户名
                webpwd = ((EditText) tv.findViewById(R.id.name_editb)).getText().toString();//获取密码
                login();
            }
        });

        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("新用户注册", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent zc = new Intent(MainActivity.this, ZCBrowser.class);
                startActivity(zc);

            }
        });

        builder.create().show();

    }

    //登录线程
    public void login() {
        myDialog = ProgressDialog.show(MainActivity.this, "", "正在登陆……", true);
        new Thread() {

            public void run() {

                try {
                    // The boolean from checkLogin is not used; the outcome travels in url, and
                    // message 3 shows it and refreshes the buttons.
                    checkLogin();//登录服务器
                    Message.obtain(handler, 3, "").sendToTarget();
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    myDialog.dismiss();
                }
            }

        }.start();

    }

    //检测登录
    private boolean checkLogin() {
        try {

            // The response is wrapped in brackets so a single JSON object parses as a one-element
            // array.
            String keys = "?action=login&username=" + Uri.encode(webname) + "&pwd=" + Uri.encode(webpwd);
            String verjson = "[" + NetworkTool.getContent("http://portal.example/log.php" + keys) + "]";
            JSONArray array = new JSONArray(verjson);

            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                try {
                    // A reply without id or keys throws here and is reported as an unknown user;
                    // spdl is written only when both fields are present.
                    int id = obj.getInt("id");
                    String mode = obj.getString("keys");

                    spdl.edit().putInt("id", id).commit();
                    spdl.edit().putString("keys", mode).commit();
                    spdl.edit().putString("webname", webname).commit();
                    spdl.edit().putString("webpwd", webpwd).commit();
                    url = "登陆完成！";
                } catch (Exception e) {
                    url = "无此用户或密码错误！";
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {

            // Any network or parse failure outside the inner block ends here and leaves spdl
            // unchanged.
            url = "无网络或服务器错误！";

            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A template pick only opens the create dialog; the template details are read from sp, not
        // from the returned intent.
        if (requestCode == FILE_MODE && resultCode == Activity.RESULT_OK) { // 如果操作成功
            if (data != null) {
                newMagazineDialog();//调用模板创建
            }
        }
        if (requestCode == FILE_OPEN && resultCode == Activity.RESULT_OK) { // 如果操作成功
            if (data != null) {
                Bundle bundle = data.getExtras();
                new EncodingDetect();
                bundle.getString(RESULT_PATH);
                // openProject finds the project folder through the opbookmds preference.
                openProject();
            }
        }

    }

    protected void exitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Ends the whole process rather than only finishing this activity.
                System.exit(0);

            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press opens the exit dialog; repeats from a held key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitDialog();
        }
        return false;

    }

    //释放SDK
    public void releaseSdk() {
        // The bundled archive is copied out under BIN_PATH only when that copy is missing, so
        // later launches reuse it.
        File booksdk = new File(zFile.BIN_PATH + "/a.class");
        if (!booksdk.isFile()) {
            AssetsFile();
        }
    }

    //打开SDK文件，并创建杂志文件
    public void OpenSdkFile() {
        // Empties RES_PATH and unpacks the archive copy into it with ZipUtil, recreating the copy
        // from assets first if it has gone.
        File resFile = new File(zFile.RES_PATH);

        if (resFile.exists()) {
            deleteDir(resFile);
        }
        File booksdk = new File(zFile.BIN_PATH + "/a.class");
        if (!booksdk.isFile()) {
            AssetsFile();
        }
        ZipUtil.unpack(booksdk, resFile);
    }

    /**
     * 递归删除 文件/文件夹
     *
     * @param dir 文件根目录
     */
    public static void deleteDir(File dir) {
        // Recurses into directories so children are removed before their parent, since a directory
        // must be empty to delete.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                deleteDir(f);
            }
            dir.delete();
        }
        dir.delete();
    }

    /**
     * Removes only plain files; directories are left alone.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
    }

    //解压的到的SDK
    public boolean AssetsFile() {
        InputStream its;
        FileOutputStream fots;
        try {
            // Copies asset app.SDK byte for byte to BIN_PATH/a.class. The size is taken from
            // available(), and the read loop keeps reading until that many bytes are in the
            // buffer.
            its = getAssets().open("app.SDK");
            int fileLength = its.available();

            File book_file = new File(zFile.BIN_PATH + "/a.class");
            if (!book_file.exists()) {
                book_file.createNewFile();
            }
            fots = new FileOutputStream(book_file, false);
            byte[] buffer = new byte[fileLength];
            for (int readCount = 0; readCount < fileLength; ) {
                readCount += its.read(buffer, readCount, fileLength - readCount);
            }
            fots.write(buffer, 0, fileLength);
            its.close();
            fots.close();
            // Returns true only after the file is written; any IOException shows a failure toast
            // and returns false.
            Toast.makeText(this, "初始化完成！", Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(this, "初始化失败！！！", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void PostUpdateChoiceResponse(JSONObject response) {

    }

    @Override
    public void checkUpdateResponse(KirinCheckState stat,
                                    HashMap<String, String> dataContainer) {

        // Only NEWER_VERSION_FOUND does anything beyond logging: the note and appurl entries are
        // handed to updateDialog to offer the download.
        if (stat == KirinCheckState.ALREADY_UP_TO_DATE) {
            Log.d("demodemo", "stat == KirinCheckState.ALREADY_UP_TO_DATE");
        }

        else if (stat == KirinCheckState.ERROR_CHECK_VERSION) {
            Log.d("demodemo", "KirinCheckState.ERROR_CHECK_VERSION");
        }

        else if (stat == KirinCheckState.NEWER_VERSION_FOUND) {
            Log.d("demodemo", "KirinCheckState.NEWER_VERSION_FOUND"+dataContainer.toString());

            String noteInfo = dataContainer.get("note");
            String appUrl = dataContainer.get("appurl");

            updateDialog.doUpdate(appUrl, noteInfo);
        }
    }

}
