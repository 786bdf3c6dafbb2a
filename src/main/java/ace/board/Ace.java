/*
 * Runs the game client's one activity. At start it reads the private file "acecon", which holds
 * the saved password, server number, account and an eight-digit settings string. It then shows the
 * login form, or the user agreement when that read or parse throws. onCreate also builds the game
 * layout around a GameView and creates the chat overlay views, which removeOverlay takes down
 * again while menuShown is set. Settings changes go through saveSettings and login changes through
 * saveLogin; both rewrite the same file in the format onCreate parses. Other threads reach the UI
 * by posting numbered messages to the UiHandler held in handler, and the lifecycle callbacks pass
 * pause, resize and teardown on to the GameView.
 */
package ace.board;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The fields are package-visible, and every listener and handler object created here is given this
 * activity through its constructor.
 */
public class Ace extends Activity {
	
	GameView gameView;
	/**
	 * The two root screens built in onCreate. removeOverlay detaches the chat overlay views from
	 * gameLayout.
	 */
	RelativeLayout loginLayout;
	RelativeLayout gameLayout;
	EditText accountField;
	EditText passwordField;
	EditText serverField;
	/**
	 * Its checked state decides, in saveLogin and saveSettings, whether credentials are written or
	 * blanked. It is created in onCreate, so neither method may run before that.
	 */
	CheckBox rememberBox;
	
	TextView hintView;
	Button loginButton;
	
	/**
	 * Chat overlay views, all created in onCreate but not attached there; removeOverlay detaches
	 * all six of them from gameLayout together.
	 */
	TextView noticeView;
	EditText chatField;
	Button sendButton;
	Button cancelButton;
	Button clearButton;
	Button prevButton;
	/**
	 * Each params object places one overlay view relative to chatField (id 6), noticeView (id 7),
	 * sendButton (id 8) or clearButton (id 9). Those views need to share gameLayout for the rules
	 * to take effect.
	 */
	RelativeLayout.LayoutParams inputParams;
	RelativeLayout.LayoutParams noticeParams;
	RelativeLayout.LayoutParams sendParams;
	RelativeLayout.LayoutParams cancelParams;
	RelativeLayout.LayoutParams clearParams;
	RelativeLayout.LayoutParams prevParams;

	ClipboardManager clipboardManager;
	Vibrator vibrator;
	
	ScrollView guideScroll;
	ScrollView agreementScroll;
	/**
	 * Display size in pixels, captured in onCreate and refreshed in onConfigurationChanged just
	 * before gameView.updateLayout runs.
	 */
	int screenWidth;
	int screenHeight;
	String codeTag="12";
	int minServerId=1;
	int maxServerId=10;
	int channel=1;
	int state=0;
	/**
	 * serverId is the working value; savedServerId mirrors what onCreate read or what saveLogin
	 * last wrote, for the change check.
	 */
	int serverId=1;
	int savedServerId=1;
	/**
	 * 1 forces portrait, 2 landscape, anything else follows the sensor (see applyOrientation). It
	 * is stored as settings digit 4.
	 */
	int orientationMode=0;
	/**
	 * fontStep, panelType and vibrateMode are stored as settings digits 5, 6 and 7. Each must stay
	 * within 0 to 9, or the fixed-position parse in onCreate no longer lines up.
	 */
	int fontStep=0;
	int panelType=0;
	int vibrateMode=0;
	/**
	 * Field initializers run top to bottom, so channel is already 1 here: clientTag becomes
	 * "JA181" and platformId "1_o". Changing channel's initializer changes both.
	 */
	String clientTag="JA18"+channel;
	String platformId= ""+channel+"_o";
	private String serverAddress="203.0.113.19";
	
	
	/**
	 * Eight digits, read by index 0 to 7 in onCreate. The default means sound and music on, fast
	 * move and avoid-touch off, sensor orientation and zero for the last three options.
	 */
	String settings="00000000";
	/**
	 * accountId and password hold the current credentials; the saved* copies hold what was last
	 * loaded or written, so saveLogin can skip writes that would change nothing.
	 */
	String accountId="";
	String savedAccountId="";
	String password="";
	String savedPassword="";
	String pendingText="";
	
	/**
	 * Help text placed in the guide screen by buildGuide.
	 */
	String noticeText="" +
			"★以下帮助信息非常重要，请新玩家务必阅读★\n" +
			"\n" +
			"游戏官网 www.game.example 论坛 bbs.game.example 提供游戏攻略和玩家交流，请务必造访，并提供各种平台客户端，包括电脑、安卓、苹果、塞班、电脑网页版等。\n" +
			"\n" +
			"# 常见问题\n" +
			"\t1.账号无须额外的“注册”操作，直接在登录界面输入ID和密码，若该ID未被占用，自动注册，否则会提示密码错\n" +
			"\t2.本游戏为联网应用，支持所有网络，包括3G和WIFI\n" +
			"\t3.使用2.5G网络（如GPRS、EDGE等）时偶有响应延迟，请耐心\n" +
			"\t4.使用WIFI不耗费运营商流量，而且网络响应最快，推荐在有条件时尽量使用WIFI\n" +
			"\t5.游戏时绝不会产生通讯费或增值服务费\n" +
			"\n" +
			"# 角色移动\n" +
			"\t1.按屏幕上的方向键，角色向对应方向行走，按住不松手可连续走\n" +
			"\t2.在系统菜单内切换至“速移模式”，则按屏幕空白处走动\n" +
			"\t3.只能向上(北)下(南)左(西)右(东)四个方向行走，不能斜向行走\n" +
			"\t4.速移模式下按方向键，即向该方向快速移动一大段距离\n" +
			"\t5.普通模式下在屏幕空白处按住超过0.1秒，即为速移\n" +
			"\t6.按住自己后向四个方向划动，可以“奔跑”，功能详情参见游戏内介绍\n" +
			"\n" +
			"# 按钮\n" +
			"\t指针按钮为选择周围物体\n" +
			"\t左上角人头像为个人信息\n" +
			"\t右下角电脑形状为系统功能\n" +
			"\t其它参考图标，尝试一下即可\n" +
			"\n" +
			"# 景物选取\n" +
			"\t1.行走到目标旁边去“碰”他（它） \n" +
			"\t2.按右下方的“箭头”按钮，然后选择NPC或景物的名字\n" +
			"\n" +
			"# 聊天操作\n" +
			"\t1.点击屏幕底部中段，聊天频道打开至全屏模式，再点右下角关闭\n" +
			"\t2.非全屏模式下，点击屏幕左下角发公聊信息，点击右下角直接回复最新一条私聊\n" +
			"\t3.全屏模式下，点击屏幕左下角，在当前频道发言\n" +
			"\n" +
			"# 求助\n" +
			"\t1.游戏内问题多在公聊问或呼吁，客服和热心玩家会回答\n" +
			"\t2.游戏中有玩家帮会组织，加入其中可获得老玩家更多实质性帮助\n" +
			"\t3.无法登陆等问题，请联系官方客服，客服手机：13000000000\n" +
			"";		

	/**
	 * Agreement text placed in the scroll view built by showAgreement.
	 */
	private String agreementText=""+
	"\n"+
	"请仔细阅读以下全文。\n"+
	"\n"+
	"本文是您与示例游戏公司（如下定义）之间的法律协议。\n"+
	"\n"+
	"如用户不同意本《协议》的条款，请不要使用本软件或者相关服务。用户一旦点击“接受”并，或者注册、开始使用及/或继续使用本软件或相关服务，即视为用户已经接受本《协议》中全部条款。\n"+
	"\n"+
	"欢迎来到示例游戏公司（Example Game Company）（以下简称示例游戏）大型多人同时在线角色扮演游戏 “无限江湖” （ Infinite Wold）中文版 ( 以下简称为 “无限江湖” ) 。无限江湖的版权所有人为示例游戏公司（Example Game Company）。无限江湖由示例游戏公司（Example Game Company）在中华人民共和国境内（以下简称为 “ 区域 ” ）独家运营。所有在区域内对无限江湖的使用必须遵守本用户使用条款及本用户使用条款中所指引的相关使用规则以及今后更新版本的使用条款（以下简称为 “ 使用条款 ” 或 “ 协议 ” ）中的所有条款。本协议附加于且不可取代或替代附于无限江湖软件且无限江湖将此为条件的最终用户许可协议（ “ 最终用户许可协议 ” ）。任何不按使用条款使用无限江湖大规模多人网上角色扮演类游戏的服务 ( “ 服务 ” ) 均被明文禁止。您声明您是区域内达成年人年龄或在您为公民身份的国家内达成年人年龄的自然人，并代表自己，且可决定代表您为其父母或监护人而且经您授权使用您所设服务账号（ “ 账号 ” ）的未成年孩子，接受本协议。 \n"+
	"\n"+
	"\n"+
	"1 ． 建立无限江湖账号 \n"+
	"\n"+
	"\n"+
	"A. 您可在遵守本协议相关条款 , 条件和限制的前提下建立一（ 1 ）个账号通过网络服务进行无限江湖游戏。为建立账号，您须是自然人，在您是公民的国家里为成年人 ( 公司，有限责任公司，合伙组织，或其他任何非自然人形式的法律实体不得建立账号 ) ，并且接受本协议，即您声明和保证您符合这些资格要求。您不可以将账号与他人共享，但如果您是父母或合法监护人，则您可以允许一〔 1 〕名未成年孩子在您不使用时使用您的账号。您需对此账号的一切行为负责。尽管本协议有任何相反规定，您承认并同意，您不得对账号有任何拥有权或其他财产权益，并且您进一步承认和同意，对账号和账号内的所有权利目前且永远属示例游戏。 \n"+
	"\n"+
	"B. 服务的所有使用（包括免费使用期〕均受本协议所含条款、条件和限制的制约。您不得与任何人分享账号，但如您为父母或监护人，则您可允许一〔 1 〕名未成年孩子〔而不是您〕使用您的账号（这意味着您本人无法在同时使用该账号）。您对此账号的一切行为负责，包括可能是经由您允许使用您账号的未成年孩子。 \n"+
	"\n"+
	"C. 除了在 “ 免费使用期 ” 可能为首次登记您的账号您已向示例游戏提供的信息外，您还会被要求向示例游戏提供准确、完整和最新的为支付服务费用所需的付费资料〔视您所选的支付形式而定〕，包括向示例游戏提供授权密码以获得有效的无限江湖“ 点数卡 ” （以下简称为 “ 点数卡 ” ）或示例游戏可授权的其他支付安排。如要获得有关您可使用的支付形式的更多信息， 请访问 www.game.example。 如在收到示例游戏更新您上述信息的要求后，您未遵守上述要求，或如您的联系资料有变化而未更新上述信息，则示例游戏有权〔但无义务〕认为您违反了本协议，这可能造成您使用账号接入服务的权利被立即终止。为注册一个账号以进行无限江湖游戏，示例游戏会要求您提供：（ i ）您的名字、地址和电话； (ii) 为支付服务费用所需的准确、完整和最新的付费资料。如您的联系信息或付费资料有变化而您未遵守上述要求或未及时更新上述资料，会构成您对于本协议的违反，示例游戏可随时终止和删除您的账号及一切与您的账号相关的信息。因此，务必向示例游戏提供准确和最新信息。若示例游戏发现您提供了虚假的或误导性的登记信息，示例游戏保留立即终止和停止或删除您的账号的权利。 \n"+
	"\n"+
	"D.您同意示例游戏有权向其许可方或关联公司提供，透露及转移所有由您提供的个人资料，您的账号及一切与您及您的账号相关的信息包括您账号中的角色及物品。您同意示例游戏及其许可方或关联公司有权使用上述一系列与您及您的账号有关的资料及信息联系您，营运及操作与无限江湖有关的一切业务。 \n"+
	"\n"+
	"E. 您在此同意承担因使用您的账号接入服务而发生的所有费用，包括相关税收。您接入服务的权利是以您接受示例游戏或您的信用卡发行人、收费服务者 、或其他示例游戏授权的支付方式设立的任何限制为条件的。发生以下任意一种或多种情况，示例游戏可自行决定中止或终止您接入服务和停止或删除账号： (i) 不能利用您所提供的信用卡获得相关支付； (ii) 您的信用卡支付申请因任何理由被退回示例游戏；或 (iii) 您用完了通过 “ 点数卡 ” 或类似手段接入无限江湖而购买的规定时间。如您账号上仍有欠费，您同意示例游戏可将这些欠费记在您的信用卡或其他的贷记卡上。您同意向示例游戏偿还示例游戏在追讨您根据本协议应付费用而发生的所有费用和开支（包括但不限于所有的银行收费或服务收费）及任何合理的律师费。 \n"+
	"\n"+
	"F. 在注册过程中，您会被要求选择一个账号专用的用户名和密码（以下统称为 “ 密码 ” ）。对您的密码必须始终保密且您必须为您的密码和账号的安全负责。您不得向任何人泄露您的密码或允许除了您或经您授权的未成年孩子以外的任何人使用您的密码。对因失去或共享的密码可能造成对账号的任何伤害〔包括但不限于账号的字母被删去或被更改〕，示例游戏均不负责。您选的用户名必须根据本协议的命名规则来选择。同时，您还会被要求对您的账号进行认证（认证规则会颁布于示例游戏中文官方网站上），使用经认证的账号方可进入无限江湖。（本处可视具体情况而定） \n"+
	"\n"+
	"G. 示例游戏不承认账号转让，无限江湖软件的任何由您授权的转让将导致附于该软件的账号的永久性删除。您不得将任何账号要约出售或进行交易，任何要约均为对本协议的违反并可导致账号的中止或终止。 \n"+
	"\n"+
	"H. 账号在某一设定使用期限结束时被终止，不会有退款；在设定使用期限到期之前，将对该账号提供服务。 \n"+
	"\n"+
	"\n"+
	"2 ． 对于您使用无限江湖的限制 \n"+
	"许可您使用无限江湖将会受本协议和最终用户许可协议条款的限制，您在安装无限江湖时须接受该条款。对于您进行无限江湖的权利的限制包括但不仅限于： \n"+
	"\n"+
	"\n"+
	"A. 示例游戏保留根据无限江湖制作衍生产品的独家权利。这意味着您不可以未经示例游戏事先的书面同意而利用无限江湖制作任何衍生产品。 \n"+
	"\n"+
	"B. 只有示例游戏拥有无限江湖的运营权。作为无限江湖组成部分而使用的通信协议，您不可以采用任何方法对其提供宿主 ( 或主机 ) 服务、中间媒介服务，或对其进行截留、模拟或重定向。这些被禁止的方法包括但不仅限于协议模拟、反向工程、修改无限江湖游戏、为无限江湖添加新的组件或使用某种工具程序来提供无限江湖宿主 ( 或主机 ) 服务。 \n"+
	"\n"+
	"C. 您同意您不会 (i) 修改或导致修改无限江湖安装的一部分的任何文档； (ii) 开发外挂或修改工具，使用某种第三方软件在无限江湖运行时修改无限江湖的文件 / 程序； (iii) 使用任何通讯包拦截软件，无论是否是由操作系统提供的，也无论这个软件是安装在无限江湖的同一计算机上或是安装在同一网络上的其他计算机上的 , 或者仅仅是监控正在运行无限江湖游戏的计算机的网络连接或者是安装在手机平台上。尽管有上述规定 , 您可用示例游戏的授权补丁和更新插件来更新无限江湖, 并按以下文 12（ F ）节的规定使用第三方的用户界面。 \n"+
	"\n"+
	"D. 您不可以协助或参与对无限江湖服务器的攻击、或以其他方式试图破坏无限江湖的服务器。您也不可以进行任何可能造成破坏其他用户无限江湖经历的攻击。任何来自于您或可追溯到您的其他用户的账号试图故意破坏无限江湖或无限江湖的合法运营的攻击都触犯了民法和刑法，若您进行了此等攻击或为该等攻击提供了协助，示例游戏保留根据法律最大限度内向有关人员索赔的权利。 您不可以 ( 不管有意或无意 ) 触犯任何当地，国家或国际的法律法规。 \n"+
	"\n"+
	"\n"+
	"3 ． 无限江湖行为规则\n"+
	"无限江湖受制于须为所有无限江湖用户接受的某些行为规则。您有责任知晓、了解并遵守这些规则。以下这些规则并非全无遗漏，示例游戏保留权利决定何种行为为违反游戏精神或不符合政府相关规则和规定，并采取其认为合适的相应规范措施，直至终止和删除账号。示例游戏保留根据本协议第 10 节随时修改行为规则的权利。 \n"+
	"\n"+
	"\n"+
	"A. 基本行为规则。您在此确认，您和示例游戏均有义务遵守区域内关于网上使用和传播的所有政府规则和规定。您进一步确认，您了解这些规则和规定并特此同意，在与其他使用者联系和接入无限江湖时，您的行为在各个方面均符合这些规则和规定。 \n"+
	"\n"+
	"B. 用户名相关规则。每个用户可为其角色取一个名字，也可由无限江湖软件自动随机取名。此外，用户可以成立 “ 帮派” ，而用户也同样需要为该等 “ 帮派” 选择一个名字。当您取了一个角色名，建了一个 “ 帮派” ，或以其他方式创建了一个能为其他无限江湖用户所看到的标记，您必须遵守以下准则及公认道德规则。如果示例游戏认为该标记中伤他人或不妥，则可更改名字，移除标记及相关聊天室，并 / 或中止或终止您使用无限江湖。 \n"+
	"具体地说，您不得使用下列任一名字作为您的角色或公会的名字： \n"+
	"\n"+
	"1 ． 另一人的名字以便模仿该人，包括但不限于 “ 游戏管理员 ” 或示例游戏的其他雇员或代理人； \n"+
	"2 ． 有 “ 诅咒 ” 含义的名字或是中伤人的，破坏他人名誉的，粗俗的，猥亵的，仇恨性的或在种族、民族或其他方面使人厌恶的字眼； \n"+
	"3 ． 属其他人或实体而未经该人或实体书面授权的名字； \n"+
	"4 ． 属大众文化人物、名人或传媒明星的姓名； \n"+
	"5 ． 注册或未注册商标或服务商标、含这些商标或与其相当近似的名字； \n"+
	"6 ． 属任何宗教人物或神的名字； \n"+
	"7 ． 取自示例游戏的 “ 无限乾坤” 产品的名字，包括无限江湖系列小说中的角色名； \n"+
	"8 ． 与毒品、性、酒精或犯罪行为有关的名字； \n"+
	"9 ． 以整句句子、部分句子或无意语句组成的名字； \n"+
	"10 ． 大众文化偶像或角色； \n"+
	"11 ． 含头衔的名字。 \n"+
	"\n"+
	"您不可以使用错别字或与上列限制使用的名称相近的名称来规避以上名称限制，您也不可以使用在组合时使用违反以上限制的 “ 姓 ” 或 “ 名 ” 。 \n"+
	"\n"+
	"C. 与其他的用户 “ 聊天 ” 和互动的相关规则。 \n"+
	"与其他用户及示例游戏的代表进行交流是无限江湖的一部分，在本协议中称为 “ 聊天 ” 。 您在无限江湖中的聊天内容可能会被示例游戏查看、修改及 / 或删除而不另行通知您。此外，您在此确认，示例游戏没有义务监视您聊天，您需自行承担您聊天的风险。 当您在示例游戏中聊天或以其他方式进行无限江湖时，您不得： \n"+
	"\n"+
	"(i) 传送或张贴示例游戏认为有害的内容或语言，包括但不限于任何非法的、有害的、威胁性的、辱骂他人的、骚扰性的、诽谤性的、粗俗的、淫秽的、仇恨性的、带性暴露的或在种族、民族或其他方面使人厌恶的任何内容或语言，您也不得使用错别字来规避以上内容和语言的限制； \n"+
	"\n"+
	"(ii) 进行任何带有破坏性的行为，例如故意是聊天屏 “ 刷屏 ” 以使得其他用户无法阅读，或设置使用时具有破坏聊天正常流量作用的含有大量文本的宏 ; \n"+
	"\n"+
	"(iii) 破坏聊天时的正常对话或以其他方式的行为负面影响其他用户，包括但不限于张贴无限江湖之外商品和服务的商业征询及 / 或广告； \n"+
	"\n"+
	"(iv) 向单一用户连续发送未经要求、不受欢迎的信息或在某一聊天区连续张贴相似信息，包括但不限于连续不断的广告兜售商品或服务； \n"+
	"\n"+
	"(v) 在无限江湖，或无限江湖相关的网站或论坛上传播或张贴任何用户的私人信息，但无限江湖用户可在送往某一单个用户的私人信件中传播其个人信息； \n"+
	"\n"+
	"(vi) 使用机器人软件或其他自动技术以从无限江湖或示例游戏拥有或管理的论坛或网络中收集信息； \n"+
	"\n"+
	"(vii) 骚扰、威胁、追踪、羞辱无限江湖任何用户或造成其不安 , 影响其注意力或造成其不适； \n"+
	"\n"+
	"(viii) 在游戏过程中作弊，包括但不仅限于修改游戏程序； \n"+
	"\n"+
	"(ix) 参与示例游戏认为是造成或会造成 “ 骗得 ” 或骗取某一经授权的无限江湖用户的金钱、武器、护具或其在无限江湖进行授权游戏挣得的任何其他物品的任何行为。 \n"+
	"\n"+
	"D. 游戏设定规则。游戏设定是无限江湖最重要的部分。因此，示例游戏将非常严肃地对待管理无限江湖的游戏设定。请注意，示例游戏将所有无限江湖的各种有效的游戏风格视为游戏的一部分，所以 “ 对手消灭 ”( 即 “PK”) 亦被认为是游戏的一部分而不是骚扰性的。因为无限江湖是一个 “ 用户对用户 ” 的游戏，您应该首先牢记在玩家可以攻击您在无限江湖中的角色的地方保护您的角色，而不是在您的角色在无限江湖中被敌对玩家所杀害时联系示例游戏游戏期间的客户服务员（本协议中称 “ 游戏管理员 ” ）寻求帮助。尽管如此，某些行为显失 “ 公平 ” ，会被认为是对于本协议的违反。这些行为包括但不仅限于以下： \n"+
	"\n"+
	"(i) ． 使用或利用设计错误和 / 或 “ 程序毛病 ”( 即 “Bugs”) 来进入未被提供的程序，或者是在与其他用户的竞争中获得优势。 \n"+
	"\n"+
	"(ii) ．连接或设置使您能连接无限江湖专有界面的工具，示例游戏明确供您使用的工具除外。 \n"+
	"\n"+
	"(iii) ．使用任何对无限江湖的客户端或服务器端软件进行黑客行为或更改的工具，包括但不仅限于使用 “ 外挂 ” 。 \n"+
	"\n"+
	"(iv) ．使用任何通过 “ 封包的检测和监控 ” 或提供草稿和 / 或使用宏来从无限江湖中获得信息的软件产品。 \n"+
	"\n"+
	"(v) ． 任何示例游戏认为违反无限江湖“ 精神 ” 的事情。 \n"+
	"\n"+
	"\n"+
	"4 ．账号 / 密码安全 \n"+
	"您有责任维护您的用户名和密码的保密性，您需对您的用户名和密码的使用负责，不管该使用是否经您授权。同时请注意，您的账号的安全是您的责任，若账号遭遇 “ 黑客行为 ” 或您的账号或电脑以及手机被病毒破坏，或对您电脑以及手机或账号的任何其他问题，示例游戏都不承担任何责任。若您认为您的账号受损，请通过游戏管理员或致电示例游戏的账务和客户服务部，示例游戏会在核实您所提供的信息后帮助您重设密码，提供账务问题的协助 , 或提出基本建议以提高您账号的安全。若您报告账号被窃、遭遇黑客行为或其他任何异常情况，示例游戏会在彻底调查情况期间中止您的账号。这是为了保护您账号中的角色、物品等。 在调查之后，由示例游戏决定采取适当的措施。 \n"+
	"\n"+
	"\n"+
	"5 ．违反行为规则的结果 \n"+
	"示例游戏可自行采取一切其认为必要的、保证无限江湖及相关服务完整性的行动。对于以上条款的任何违反可导致示例游戏采取包括但不仅限于以下方式的行动 , 立即生效或在示例游戏认为合适的时候生效：（ i ）中止您进入无限江湖的权利，或（ ii ）永久性终止您进入无限江湖的权利， 或（ iii ）其他示例游戏认为适当的行动（示例游戏会在无限江湖中文官方网站上对相关规则予以公告） 。除以上行动以外，示例游戏保留拒绝向任何违反本协议或无限江湖最终用户许可协议的用户提供服务的权利。 \n"+
	"\n"+
	"\n"+
	"6 ．经验值补偿 \n"+
	"首先，本条的任意内容都不意味着示例游戏有 “ 责任 ” 为您的因任何原因造成的经验值损失对您提供补偿。然而示例游戏可全权决定是否在极端和特别情况下 ( 如因服务器的重大损坏 ) 对用户的经验值损失进行补偿。但请记住 , 何种情况可进行经验值补偿完全取决于示例游戏的决定。在任何情况下示例游戏都没有义务提供金钱补偿。若示例游戏认为您未能遵守本协议和 / 或最终用户许可协议的任何条款，则示例游戏有权不经通知而终止本协议。 请注意，根据有关政策，示例游戏必须全力配合相关的刑事调查，包括但不仅限于跟踪用户的 IP 地址以及相关的个人信息，或根据要求将所有的其他用户信息提交给有关当局。 \n"+
	"\n"+
	"\n"+
	"7 ．物品的销售 \n"+
	"还记得使用条款一开始曾谈到您被 “ 许可 ” 使用无限江湖的权利，并且您的许可是 “ 有限 ” 的吗？本条则描述了这些许可限制发生效力的较重要的一个方面。请记住，示例游戏拥有无限江湖的所有内容，或对其有排他性的许可权，通过与示例游戏的排他性安排在区域内发行。因此，除示例游戏之外，任何人无权 “ 销售 ” 无限江湖的内容！故示例游戏不承认无限江湖之外的任何财产权利要求或 “ 真实 ” 世界与无限江湖相关的任何物品的销售、赠与或交易。所以，您不得在无限江湖之外出售物品获得 “ 真实 ” 货币或进行物品交易。 \n"+
	"\n"+
	"\n"+
	"8 ．网上期限 \n"+
	"示例游戏同意提供接入服务所必须的服务器和软件，直到无限江湖“ 停止生产 ” 。示例游戏或其关联企业不再生产和 / 或发行无限江湖之日后，即应被认为无限江湖 “ 停止生产 ” 。在此之后，示例游戏有按其决定继续向第三方提供服务或许可提供服务的权利。但是，本协议中的任何条款不得解释为示例游戏有义务在无限江湖停止运营后继续提供服务。示例游戏同意对服务提供接入，均不得视为租用或租赁示例游戏服务器或技术的时间或能力。 \n"+
	"\n"+
	"\n"+
	"9 ．我们对于无限江湖的管理；对本协议的变更 \n"+
	"示例游戏保留权利完全自主地更改、修订、增加、补充或删除本协议的任何条款，包括但不仅限于接入规定、无限江湖特色、游戏时间、内容、数据、进入无限江湖所必须的软件或设备、无限江湖的任何收费或费用的金额或对其的确定基础、无限江湖新的收费或费用的启动等，以根据如下的事先通知而有效。示例游戏会在无限江湖官方网站上张贴有关更改的通知并在同一位置张贴经修改后的本协议，并选择通过以下任意方式进行通知：电子邮件，邮政邮件或弹出窗口。如果对于未来的修改您无法接受或该修改使得您不愿遵守本协议，您可以停止使用无限江湖并终止您的账号。若您在该通知后仍然继续使用无限江湖则意味着您接受任何和所有的修改。在按以上方式提供通知后，示例游戏可随时更改、修订、中止无限江湖的任何方面的服务。示例游戏也可以不经通知对您进入无限江湖的部分或全部或其他游戏特点进行限制而无须承担任何责任。您不可因无限江湖的特征、内容、或提供、游戏数据 ( 在第 12（ J ）节中界定 ) 或无限江湖的接入或使用的任何条款和条件性而获得任何金钱或其他利益。 \n"+
	"\n"+
	"\n"+
	"10 ．所有权 \n"+
	"示例游戏拥有无限江湖的一切所有权及知识产权（包括但不仅限于用户账号，游戏名称，电脑代码，主题，物品，角色，角色名，故事情节，对话，妙语，游戏内场地，概念，美术工艺，动画，音效，音乐，视觉效果，运行方式，精神权，相关文档，游戏包含程序，聊天室脚本，角色信息，无限江湖上播放的游戏录音，及无限江湖客户端和服务器软件）。无限江湖受版权法，国际版权公约及其他法律保护。示例游戏保留所有权利。示例游戏拥有无限江湖在区域内的独家代理运营权。无限江湖可能含有一定许可材料，示例游戏的许可方在发现违反本协议的行为时可能会保护他们的权利。 \n"+
	"\n"+
	"\n"+
	"11 ．终止 \n"+
	"本协议在终止前有效。任意一方可在向另一方送交终止的书面通知或通过终止账号后立即终止本协议。如果您终止或违反本协议，你就丧失了进入无限江湖的资格。您同意并承认，您无获得在本协议终止前代表账号预付的任何金额的任何退款之权利。如果示例游戏认为您违反了本协议或无限江湖最终用户许可协议，示例游戏保留不经通知而终止本协议的权利。 \n"+
	"\n"+
	"\n"+
	"12 ．确认 \n"+
	"您在此确认： \n"+
	"\n"+
	"A. 您自行承担连接无限江湖服务器的电信和上网接入费以及所有必要的设备，服务，维修或维护连接所发生的费用； \n"+
	"\n"+
	"B. 示例游戏也有权从您的电脑或手机及运行系统中获得相关身份信息而不特别通知，包括但不仅限于您的硬盘， CPU ， IP 地址，运行系统的序列号。 \n"+
	"\n"+
	"C. 示例游戏有权获得因您登陆无限江湖而产生的 “ 非私人 ” 数据以进行相关无限江湖用户统计而无须对您特别通知。您同意示例游戏有权将上述数据提供，透露及转移给示例游戏及其许可方或关联公司使用。 \n"+
	"\n"+
	"D. 您承认，为协助示例游戏对可能用 “ 黑客 ” 和 “ 舞弊 ” 行为来获得对其他玩家的有利地位的用户进行管理，示例游戏有权从您的电脑或手机及其部件中获得某些信息，包括 RAM ，运营系统、显卡、 CPU 和储存装置。该信息将仅用于找出 “ 舞弊者 ” ，无其他原因。 \n"+
	"\n"+
	"E. 无限江湖以 “ 现有 ” 形式向您提供，且示例游戏不保证无限江湖不会中断或无错误、所有的缺陷均会被更正、或有关网站和连接服务或服务器不会受到病毒或其他有害部件的损害，且示例游戏对无限江湖明确声明不承担任何明示或默示的担保责任，包括但不仅限于有关条件、缺陷、使用、销售性或适用任何特定的目的或使用及无侵权性。任何无侵权的担保应在政府法令或当地、国家的法律明示的情况下做出。明确放弃在任何相关法律、规则和法规中可提供的任何不侵权的保证。 \n"+
	"\n"+
	"F. 示例游戏不推荐使用包括在无限江湖软件中的用户界面之外的用户界面 (“ 第三方用户界面 ”), 您在此同意向示例游戏赔偿因您使用第三方用户界面可能产生的任何权利要求、损害或其他损失，并使示例游戏不受伤害。当示例游戏在其网站张贴经批准的第三方用户界面名单时，您同意，您在接入无限江湖时会仅使用示例游戏批准的第三方用户界面，而不使用其他第三方用户界面。 \n"+
	"\n"+
	"G. 示例游戏及其许可方或关联公司（合称为 “ 许可方 ” ）对于您因使用无限江湖或使用无限江湖的责任而产生的任何形式的损失，包括但不仅限于名誉损失、误工损失、电脑故障或其他任何形式的损失等，不承担任何责任。并且，示例游戏对于无限江湖中存储的任何游戏角色、账号、统计或用户信息的损失不承担任何责任。另外，示例游戏及其许可方或关联公司对于任何服务中断，包括但不仅限于 ISP 中断，软件或硬件故障引起的数据丢失或服务中断，不承担任何责任。在任何情况下，示例游戏对您都不承担任何惩罚性的，后果性的损失。 \n"+
	"\n"+
	"H. 您可能无法在任何您需要的时候进入无限江湖，有一段时间您可能无法进入游戏。 \n"+
	"\n"+
	"I. 示例游戏对于在任何情况下，包括在示例游戏合理控制外的原因造成的延误或未运行不承担责任； 包括但不限于示例游戏控制外的、未预见的情况或原因， 如自然灾害、战争、恐怖主义、暴动、禁运、行政或军事机关行为、火灾、水灾、事故、罢工、或运输工具、燃料、劳工或材料的短缺。 \n"+
	"\n"+
	"J. 无限江湖要求创建和保持电子文件，包括但不仅限于由示例游戏保存的游戏角色、账号、统计数据、用户资料、武器、盔甲、战利品等（总称为 “ 游戏数据 ” ）。保证游戏数据的安全虽然是示例游戏的优先考虑，但请注意，示例游戏对任何原因造成的该游戏数据的丢失不承担任何责任。 \n"+
	"\n"+
	"K. 示例游戏全权保留修改或删除包括但不仅限于游戏数据和其他累计、储存或上传于无限江湖中的任何信息的权利。 \n"+
	"\n"+
	"L. 您对于您通过账号进行的任何行为应承担全部责任，并有责任保证任何使用您的无限江湖账号的其他人了解并遵守本协议条款。如果您合理怀疑您的密码出现任何安全问题，包括损失，偷盗或未经授权的披露，您应立即通过向以下地址 service@game.example 发送邮件或致电示例游戏账务和客户服务部来报告实际的或怀疑中的安全问题。 \n"+
	"\n"+
	"M. 您同意示例游戏有权将本协议的部份或全部转让或外判给第三方。 \n"+
	"\n"+
	"\n"+
	"13 ．衡平法救济 \n"+
	"您在此同意 , 如果您违反本协议，则示例游戏会遭受无法弥补的损失，因此您同意示例游戏除了获得根据法律可以获得的补偿，还被授权在无需保金、其他担保或损害的证据的情况下因您违反本协议而获得适当的相应补偿，这些补偿是示例游戏在适用法律下其他补偿的补充。如任意一方就本协议提起有关诉讼，胜诉方有权要求败诉方承担胜诉方在诉讼中发生的所有费用 , 律师费用或其他费用。 \n"+
	"\n"+
	"\n"+
	"14 ．法律的选择 \n"+
	"本协议受中华人民共和国法律管辖（不包括任何冲突法原则）。任何有关订立、执行本协议而引起的纠纷可向示例游戏所在地人民法院提起诉讼。那些自愿选择在其他地方进入网站和 / 或无限江湖的用户应遵守当地法律 ( 在当地法律适用的范围内 ) 。\n"+
	"\n"+
	"\n"+
	"15 ．其他 \n"+
	"如果本协议的任何条款是非法的、无效的或因任何原因而无效，则该条款应被视为从本协议中割除，不应影响其他条款的有效性。本使用条款协议为您与示例游戏之间就服务的完整和唯一协议的陈述，本协议替代任何先前或即时您和示例游戏之间就服务的口头或书面协议及任何其他通讯；但本协议附加于且不取代或替代附于无限江湖软件的最终用户许可协议。本协议仅可按第 9 节的规定修改。示例游戏将充分配合所有政府机构和法院的任何合法命令或其他法律程序，提供您和 / 或与您使用无限江湖有关的资料，包括但不限于用户 IP 地址、相关的个人资料及存档的所有其他的用户资料。本协议中所用的标题仅作参考，不得理解为有任何法律效力。 \n"+
	"\n"+
	"\n"+
	"我在此保证：我已阅读并理解了前述协议并且同意使用无限江湖即承认我已同意受无限江湖所包含条款的约束。我也了解和同意本协议是我和示例游戏之间就使用无限江湖服务的完整和唯一表述，我和示例游戏之间的任何事先或即时的以口头或书面或其他交流方式形成的约定都应为本协议所取代。 \n"+
	"\n"+
	"\n"+
	"示例游戏公司（Example Game Company） 及其许可方保留一切权利。 无限江湖为示例游戏所有商标，示例游戏对其在中国和其他国家的商标或注册商标，保留一切权利。";
	
	private String extraText="";

	
	/**
	 * Set when reading or parsing the saved file throws in onCreate. It keeps the login layout
	 * from replacing the agreement as content view.
	 */
	boolean loadFailed=false;
	/**
	 * True while the chat overlay is attached to gameLayout; removeOverlay clears it after
	 * detaching the views.
	 */
	boolean menuShown=false;
	/**
	 * Defaults for a first start; onCreate overrides them from the stored settings digits.
	 */
	boolean soundOn=true;
	boolean musicOn=true;
	boolean fastMoveOn=false;
	boolean avoidTouchOn=false;
	
	/**
	 * Shared by every readFile call, so each call resets it and hands back a copy made with
	 * toByteArray.
	 */
	private ByteArrayOutputStream buffer=new ByteArrayOutputStream();
	private FileInputStream inputStream=null;
	private CheckBox showPasswordBox;

	// Writes the login data again only when it differs from what was last saved
	static void saveLogin(Ace activity){
		// When remembering, the password, server and account are written only if one of them
		// changed, and the saved* copies are updated once the write succeeds, so the next call
		// compares against what is on disk.
		if(activity.rememberBox.isChecked()){
			// The comparison is against the saved* copies, not the file. For example, changing
			// only the server from 1 to 3 still triggers a write.
			if(!activity.savedAccountId.equals(activity.accountId)||!activity.savedPassword.equals(activity.password)||activity.serverId!=activity.savedServerId){
				// Same layout onCreate parses. Password "pw", server 3, account "bob" and default
				// settings give "pw,3,bob|00000000".
				if(activity.writeFile("acecon",(activity.password+","+activity.serverId+","+activity.accountId+"|"+activity.settings).getBytes())){
					activity.savedAccountId=activity.accountId;
					activity.savedPassword=activity.password;
					activity.savedServerId=activity.serverId;
				}
			}
		}else{
			// Without remembering, password and account are written empty while server and
			// settings are kept, e.g. ",3,|00000000". On the next start both are empty, so
			// onCreate leaves the box unchecked. The saved* copies are not touched here.
			activity.writeFile("acecon",("," + activity.serverId + ",|"+activity.settings).getBytes());
		}
	}

	/**
	 * Reads the whole private file in 512-byte chunks into the shared buffer and returns its
	 * bytes. openFileInput throws FileNotFoundException when the file does not exist, which sends
	 * onCreate into its catch and so to the agreement screen.
	 */
	private byte[] readFile(String name) throws IOException {
		inputStream=this.openFileInput(name);
		byte[] buf=new byte[512];
		// Reset first because the buffer outlives each call; without it, a second read would
		// return the earlier file's bytes in front of the new ones.
		buffer.reset();
		int len;
		while ((len=inputStream.read(buf))!=-1){
			buffer.write(buf, 0, len);
		}
		inputStream.read(buf);
		inputStream.close();
		return buffer.toByteArray();
	}
	
	/**
	 * Builds the help screen into activity.guideScroll without showing it, so the caller must set
	 * it as content view. Id 103 anchors the text below the top exit button, and id 104 anchors
	 * the second exit button below the text. The two exit buttons carry different listeners.
	 */
	static void buildGuide(Ace activity){
		RelativeLayout layout=new RelativeLayout(activity);
		layout.setBackgroundColor(0xff98e5ea);
		
		TextView tv=new TextView(activity);
		tv.setTextSize(20);
		tv.setTextColor(Color.BLUE);
		tv.setText("新玩家必读");
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(tv, params);
		
		Button btnClose=new Button(activity);
		btnClose.setId(103);
		btnClose.setText("退出");
		btnClose.setTextSize(12);
		btnClose.setOnClickListener(new ReturnToMainListener(activity));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, 5, 0);
		layout.addView(btnClose, params);
		
		TextView tv2=new TextView(activity);
		tv2.setId(104);
		tv2.setTextSize(12);
		tv2.setTextColor(Color.BLACK);
		tv2.setText(activity.noticeText);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,103);
		layout.addView(tv2, params);
		
		Button btnClose2=new Button(activity);
		btnClose2.setText("退出");
		btnClose2.setTextSize(12);
		btnClose2.setOnClickListener(new ShowMainClickListener(activity));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,104);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, 5, 0);
		layout.addView(btnClose2, params);
		
		// A new ScrollView is built on each call and replaces any earlier guideScroll.
		activity.guideScroll=new ScrollView(activity);
		activity.guideScroll.setBackgroundColor(0xff98e5ea);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		activity.guideScroll.addView(layout, params);
	}
	
	/**
	 * Builds the agreement screen into agreementScroll, with accept and deny offered above the
	 * text (anchored by id 101) and again below it (anchored by id 102). This way the choice can
	 * be made at either end of the long text. Each of the four buttons gets its own listener.
	 * onCreate sets the result as content view after a failed load.
	 */
	final void showAgreement(){
		RelativeLayout layout=new RelativeLayout(this);
		layout.setBackgroundColor(0xff98e5ea);
		
		TextView tv=new TextView(this);
		tv.setTextSize(20);
		tv.setTextColor(Color.BLUE);
		tv.setText("无限江湖使用协议");
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(tv, params);
		
		Button btnAccept=new Button(this);
		btnAccept.setId(101);
		btnAccept.setText("接受");
		btnAccept.setTextSize(12);
		btnAccept.setOnClickListener(new SwitchModeListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(btnAccept, params);
		
		Button btnDeny=new Button(this);
		btnDeny.setText("拒绝");
		btnDeny.setTextSize(12);
		btnDeny.setTextColor(Color.RED);
		btnDeny.setOnClickListener(new ExitClickListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, 5, 0);
		layout.addView(btnDeny, params);
		
		TextView tv2= new TextView(this);
		tv2.setId(102);
		tv2.setTextSize(12);
		tv2.setTextColor(Color.BLACK);
		tv2.setText(agreementText);
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,101);
		layout.addView(tv2, params);
		
		Button btnAccept2=new Button(this);
		btnAccept2.setText("接受");
		btnAccept2.setTextSize(12);
		btnAccept2.setOnClickListener(new SwitchOptionsListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,102);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(btnAccept2, params);
		
		Button btnDeny2=new Button(this);
		btnDeny2.setText("拒绝");
		btnDeny2.setTextSize(12);
		btnDeny2.setTextColor(Color.RED);
		btnDeny2.setOnClickListener(new QuitClickListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,102);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, 5, 0);
		layout.addView(btnDeny2, params);
		
		agreementScroll=new ScrollView(this);
		agreementScroll.setBackgroundColor(0xff98e5ea);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		agreementScroll.addView(layout, params);
	}
	
	/**
	 * Maps orientationMode to a system request. Any value other than 1 or 2, including 0, lets the
	 * sensor decide.
	 */
	final void applyOrientation(){
		switch(orientationMode){
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
		}
	}
	
	/**
	 * The menuShown guard makes a repeat call do nothing once the overlay is down.
	 */
	public final void removeOverlay(){
		if (menuShown){
			gameLayout.removeView(chatField);
			gameLayout.removeView(noticeView);
			gameLayout.removeView(sendButton);
			gameLayout.removeView(cancelButton);
			gameLayout.removeView(clearButton);
			gameLayout.removeView(prevButton);
			menuShown=false;
		}
	}
	
	/**
	 * The new mode is persisted through saveSettings before the orientation request is made, so
	 * the file already holds it when the screen turns.
	 */
	public final void setOrientation(int mode){
		orientationMode=mode;
		saveSettings();
		applyOrientation();
	}
	
	/**
	 * Any exception while opening, writing or closing becomes a false result. saveLogin relies on
	 * that result to decide whether to refresh its saved* copies.
	 */
	public final boolean writeFile(String name, byte[] data){
		try{
			// MODE_PRIVATE replaces the whole file each time. The result tells callers whether
			// the write happened.
			FileOutputStream os=this.openFileOutput(name, MODE_PRIVATE);
			os.write(data);
			os.close();
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public final void postShowLogin(){
		// UiHandler's message 1 returns to the login screen, so callers on other threads can ask
		// for it.
		Message message=new Message();
		// The codes 1, 2 and 4 used by these three methods are the contract with UiHandler;
		// changing a number here means changing its handling there too.
		message.what=1;
		handler.sendMessage(message);
	}
	
	public final void postShowChatInput(){
		// A fresh Message is built for each send, because a sent Message belongs to the queue
		// until it is handled and must not be reused.
		Message message=new Message();
		message.what=2;
		handler.sendMessage(message);
	}

	public final void quitGame(){
		Message message=new Message();
		// Quitting is routed through message 4 to the handler rather than done directly on the
		// calling thread.
		message.what=4;
		handler.sendMessage(message);
	}
	
	// Settings are stored as one digit per flag or option
	public final void saveSettings(){
		// Polarity differs by flag. Sound and music write '0' when on, while fast move and avoid-touch
		// write '1' when on. For example, sound on, music off, fast move off, avoid-touch on,
		// orientation 2 and options 0, 3, 1 give "01012031".
		if(soundOn){
			settings="0";
		}else{
			settings="1";
		}
		if(musicOn){
			settings+="0";
		}else{
			settings+="1";
		}
		if(fastMoveOn){
			settings+="1";
		}else{
			settings+="0";
		}
		if(avoidTouchOn){
			settings+="1";
		}else{
			settings+="0";
		}
		// These four ints are appended as decimal text with no padding. Each must be a single
		// digit to keep the string eight characters long, since onCreate reads it by position.
		settings+=orientationMode;
		settings+=fontStep;
		settings+=panelType;
		settings+=vibrateMode;
		// Unlike saveLogin, this rewrites the file on every call. It does not update the
		// saved* copies.
		if (rememberBox.isChecked()){
			writeFile("acecon",(password+","+serverId+","+accountId+"|"+settings).getBytes());
		}else{
			writeFile("acecon",("," + serverId + ",|"+settings).getBytes());
		}
	}
	
	/**
	 * Created as a field initializer, so it exists from construction, before onCreate runs.
	 * UiHandler is given this activity.
	 */
	Handler handler=new UiHandler(this);
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight= display.getHeight();
		if(gameView!=null)gameView.updateLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is requested first regardless of the saved orientationMode; applying the stored
		// mode is left to applyOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the screen awake for the whole activity; gameLayout also sets keep-screen-on for
		// its own view tree.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Display display = getWindowManager().getDefaultDisplay(); 
		clipboardManager=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		int width=display.getWidth();
		int height=display.getHeight();
		screenWidth = width;
		screenHeight= height;
		// Stays true when the file cannot be read, so on a first start the remember box comes up
		// checked.
		boolean remember=true;
		try{
			// Saved as "password,server,account|settings"
			accountId=new String(readFile("acecon"));
			// A missing comma gives -1, and substring(0,-1) throws, sending control to the catch.
			int p=accountId.indexOf(',');
			password=accountId.substring(0,p);
			accountId=accountId.substring(p+1);
			p=accountId.indexOf(',');
			// A non-numeric server part throws NumberFormatException, which also ends in the
			// catch.
			serverId=Integer.parseInt(accountId.substring(0,p));
			accountId=accountId.substring(p+1);
			p=accountId.indexOf('|');
			// Settings are taken only when at least eight characters follow the '|'. For
			// "bob|01012031", the length is 12 and p is 3, and 3 < 12 - 8 holds. Otherwise
			// settings keep their current value and accountId keeps the whole remainder.
			if(p>=0&&p<accountId.length()-settings.length()){
				settings=accountId.substring(p+1);
				accountId=accountId.substring(0, p);
			}
			// Both credentials must be non-empty for the box to start checked. A blanked file such
			// as ",3,|00000000" gives false.
			remember=(accountId.length()>0&&password.length()>0);
			// Seeds the saved* copies so saveLogin writes only after the user actually changes the
			// account, password or server.
			savedAccountId=accountId;
			savedPassword=password;
			savedServerId=serverId;
			// Positions 0 and 1 turn sound and music off when set to '1'. Positions 2 and 3 turn
			// fast move and avoid-touch on when set to '1'.
			if(settings.charAt(0)=='1'){
				soundOn=false;
			}
			if(settings.charAt(1)=='1'){
				musicOn=false;
			}
			if(settings.charAt(2)=='1'){
				fastMoveOn=true;
			}
			if(settings.charAt(3)=='1'){
				avoidTouchOn=true;
			}
			// Only '1' and '2' select a fixed orientation; any other character falls back to 0.
			switch(settings.charAt(4)){
				case '1':
					orientationMode=1;break;
				case '2':
					orientationMode=2;break;
				default:
					orientationMode=0;
			}
			// Positions 5 to 7 must each hold a digit. Anything else throws into the catch, and
			// fields parsed before that point keep their new values.
			fontStep=Integer.parseInt(settings.substring(5,6));
			panelType=Integer.parseInt(settings.substring(6,7));
			vibrateMode=Integer.parseInt(settings.substring(7,8));
		}catch(Exception e){
			// On any failure the agreement is built and shown instead of the login form. The rest
			// of onCreate still runs, so every view exists either way.
			loadFailed=true;
			this.showAgreement();
			this.setContentView(agreementScroll);
		}
		accountField=new EditText(this);
		passwordField=new EditText(this);
		serverField=new EditText(this);
		// Account and password are capped at 8 characters, and the server number at 3.
		InputFilter[] filters = {new InputFilter.LengthFilter(8)};
		accountField.setFilters(filters);
		passwordField.setFilters(filters);
		InputFilter[] filters2 = {new InputFilter.LengthFilter(3)};
		serverField.setFilters(filters2);
		loginLayout=new RelativeLayout(this);
		loginLayout.setBackgroundColor(0xff559ba3);
		
		ImageView imgBg=new ImageView(this);
		imgBg.setImageResource(R.drawable.bg1);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loginLayout.addView(imgBg, params);
		
		accountField.setTextSize(20);
		accountField.setSingleLine();
		accountField.setText(accountId);
		accountField.setId(1);
		// A 160-pixel-wide field, centred at the top. Its top margin is half the longer screen
		// side minus 80: 800x480 gives 320 whether the device is in portrait or landscape.
		params=new RelativeLayout.LayoutParams(160,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if(width>height){
			params.setMargins(0, width/2-80, 0, 0);
		}else{
			params.setMargins(0, height/2-80, 0, 0);
		}
		loginLayout.addView(accountField, params);
		
		TextView tv=new TextView(this);
		tv.setText("账号");
		tv.setTextColor(Color.RED);
		tv.setTextSize(20);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Labels and checkboxes are placed by the field ids 1, 2 and 3, so those ids must stay
		// unique within loginLayout.
		params.addRule(RelativeLayout.LEFT_OF,1);
		params.addRule(RelativeLayout.ALIGN_BASELINE,1);
		loginLayout.addView(tv, params);
		
		rememberBox=new CheckBox(this);
		rememberBox.setText("记住");
		rememberBox.setTextColor(Color.RED);
		rememberBox.setChecked(remember);
		rememberBox.setOnClickListener(new RefreshClickListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,1);
		params.addRule(RelativeLayout.ALIGN_TOP,1);
		loginLayout.addView(rememberBox, params);
		
		passwordField.setTextSize(20);
		passwordField.setSingleLine();
		passwordField.setText(password);
		passwordField.setId(2);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		params=new RelativeLayout.LayoutParams(160,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,1);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 5, 0, 0);
		loginLayout.addView(passwordField, params);
		
		tv=new TextView(this);
		tv.setText("密码");
		tv.setTextColor(Color.RED);
		tv.setTextSize(20);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF,2);
		params.addRule(RelativeLayout.ALIGN_BASELINE,2);
		loginLayout.addView(tv, params);
		
		showPasswordBox=new CheckBox(this);
		showPasswordBox.setText("显示");
		showPasswordBox.setTextColor(Color.RED);
		showPasswordBox.setOnClickListener(new PasswordVisibilityListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,2);
		params.addRule(RelativeLayout.ALIGN_TOP,2);
		loginLayout.addView(showPasswordBox, params);
		
		serverField.setTextSize(20);
		serverField.setSingleLine();
		// A numeric keyboard for the server number, which onCreate filled from serverId.
		serverField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		serverField.setText(""+serverId);
		serverField.setId(3);
		params=new RelativeLayout.LayoutParams(60,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,2);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 5, 0, 0);
		loginLayout.addView(serverField, params);
		
		tv=new TextView(this);
		tv.setText("服务器");
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF,3);
		params.addRule(RelativeLayout.ALIGN_BASELINE,3);
		loginLayout.addView(tv, params);
		
		tv=new TextView(this);
		tv.setText("(推荐 1)");
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,3);
		params.addRule(RelativeLayout.ALIGN_BASELINE,3);
		loginLayout.addView(tv, params);
		
		hintView=new TextView(this);
		// The registration hint appears only when no account was loaded from the file.
		if(accountField.length()>0){
			hintView.setText("");
		}else{
			hintView.setText("输入您想要的账号ID，若未被占用，自动注册");
		}
		hintView.setBackgroundColor(Color.WHITE);
		hintView.setTextColor(Color.RED);
		hintView.setTextSize(15);
		hintView.setSingleLine();
		// Id 4 lets the two buttons below sit under the hint, aligned to the left and right edges
		// of the password field.
		hintView.setId(4);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,3);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 10, 0, 0);
		loginLayout.addView(hintView, params);
		
		loginButton= new Button(this);
		loginButton.setText("登录");
		loginButton.setOnClickListener(new RegisterSubmitListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,4);
		params.addRule(RelativeLayout.ALIGN_LEFT,2);
		params.setMargins(0, 10, 0, 0);
		loginLayout.addView(loginButton, params);
		
		Button btnLogin2=new Button(this);
		btnLogin2.setText("清空");
		btnLogin2.setOnClickListener(new ConnectRequestListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,4);
		params.addRule(RelativeLayout.ALIGN_RIGHT,2);
		params.setMargins(0, 10, 0, 0);
		loginLayout.addView(btnLogin2, params);
		
		Button btnMore=new Button(this);
		btnMore.setTextSize(12);
		btnMore.setText("用户条款");
		btnMore.setOnClickListener(new ShowPanelListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loginLayout.addView(btnMore, params);
		
		Button btnMore2=new Button(this);
		btnMore2.setTextSize(12);
		btnMore2.setText("帮助");
		btnMore2.setId(5);
		btnMore2.setOnClickListener(new ShowOptionsListener(this));
		TextView version=new TextView(this);
		version.setText("1.86.5");
		version.setTextColor(Color.BLACK);
		version.setTextSize(15);
		// The version label sits right of id 5, the help button, which is added just after it.
		// RelativeLayout resolves ids at layout time, so the add order does not matter.
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,5);
		params.addRule(RelativeLayout.ALIGN_BASELINE,5);
		loginLayout.addView(version, params);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		loginLayout.addView(btnMore2, params);
		
		Button btnQuit2=new Button(this);
		btnQuit2.setTextSize(12);
		btnQuit2.setTextColor(Color.RED);
		btnQuit2.setText("退出");
		btnQuit2.setOnClickListener(new CloseAppClickListener(this));
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loginLayout.addView(btnQuit2, params);
		
		// After a failed load the agreement stays as content view; the login layout is still built
		// so it can be shown later.
		if(!loadFailed)this.setContentView(loginLayout);
		
		gameLayout=new RelativeLayout(this);
		// gameView is created on every start, before any login. Once onCreate finishes, the pause,
		// resume and destroy callbacks find it non-null.
		gameView=new GameView(this);
		gameView.setId(100);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		gameLayout.addView(gameView, params);
		gameLayout.setKeepScreenOn(true);
		
		chatField=new EditText(this);
		// Chat input is capped at 64 characters.
		InputFilter[] filters3 = {new InputFilter.LengthFilter(64)};
		chatField.setFilters(filters3);
		chatField.setTextSize(15);
		chatField.setSingleLine();
		chatField.setId(6);
		// The overlay centres chatField and puts noticeView directly above it. The send, cancel
		// and clear buttons go above the notice, with prevButton beside clear.
		inputParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		inputParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		noticeView=new TextView(this);
		noticeView.setTextColor(Color.RED);
		noticeView.setBackgroundColor(Color.GRAY);
		noticeView.setTextSize(18);
		noticeView.setId(7);
		noticeParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		noticeParams.addRule(RelativeLayout.ABOVE,6);
		noticeParams.addRule(RelativeLayout.ALIGN_LEFT,6);
		
		sendButton= new Button(this);
		sendButton.setText("发送");
		sendButton.setId(8);
		sendButton.setOnClickListener(new SubmitMessageListener(this));
		sendParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		sendParams.addRule(RelativeLayout.ABOVE,7);
		sendParams.addRule(RelativeLayout.ALIGN_RIGHT,6);

		cancelButton=new Button(this);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new SendInputListener(this));
		cancelParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		cancelParams.addRule(RelativeLayout.ABOVE,7);
		cancelParams.addRule(RelativeLayout.LEFT_OF,8);
		// The 30-pixel margins here and on prevParams keep cancelButton off sendButton and
		// prevButton off clearButton.
		cancelParams.setMargins(0, 0, 30, 0);
		
		clearButton=new Button(this);
		clearButton.setText("清空");
		clearButton.setId(9);
		clearButton.setOnClickListener(new ClearInputListener(this));
		clearParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		clearParams.addRule(RelativeLayout.ABOVE,7);
		clearParams.addRule(RelativeLayout.ALIGN_LEFT,6);
		
		prevButton=new Button(this);
		prevButton.setText("上次");
		prevButton.setOnClickListener(new ResetInputListener(this));
		prevParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		prevParams.addRule(RelativeLayout.ALIGN_TOP,9);
		prevParams.addRule(RelativeLayout.RIGHT_OF,9);
		prevParams.setMargins(30, 0, 0, 0);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Lets the game view release what it holds once the activity is destroyed; the null check
		// covers an onCreate that did not reach its creation.
		if(gameView!=null)gameView.releaseAll();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// gameView.paused is set while the activity is paused and cleared again in onResume.
		if(gameView!=null)gameView.paused=true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(gameView!=null)gameView.paused=false;
	}
}
