package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shared UI images and action sets. All fields stay null until loadImages runs, except the ones
 * initialised at class load.
 */
public final class UiImages
{
    public static Image timeIcon5;
    public static Image timeIcon3;
    public static Image timeIcon1;
    public static Image timeIcon2;
    public static Image timeIcon4;
    public static Image timeIcon6;
    /**
     * This is loaded during class initialisation, so the first use of UiImages reads the resource.
     * A failed load leaves the field null instead of throwing.
     */
    public static Image newuiImage003 = Tools.loadPImage("/newui/ui_003.p");
    public static Image plantXImage;
    public static Image uiImage017;  //收获框
    public static Image uiImage005;	//翻拍框
    public static Image uiImage004;	//黑色对话框
    public static Image uiImage006;	//白色对话框
    public static Image uiIcon7;	//警告 问号
    public static Image uiIcon9;	//警告 叹号
    public static Image uiIcon13;
    public static Image plantIcon1;
    public static Image encyclopediaButton;
    
    public static Image headerImage;
    public static Image starIcon;
    public static Image gachaEgg;
    public static Image answerImage;
    public static Image uiImage002;
    public static Image ui23Image = Tools.loadPImage("/ui/m5_ui23.p");
    public static Image nextDayButton;
    
    public static Image cartridgeImage0;
    public static Image cartridgeImage1;
    public static Image cartridgeImage2;
    public static Image cartridgeImage3;
    public static Image uiImage007;
    //补充
    public static Image fontName;
    public static Image fontName1;
    public static Image frameBorder;
    public static Image beautifyName;
    public static Image rewardIcon;
    public static Image rewardName;
    public static Image nameImage;
    public static Image tower18Image;
    public static Image numberImage1;
    public static Image numberImage2;
    public static Image numberImage3;
    public static Image menuButton1;
    public static Image menuButton2;
    public static Image menuButton3;
    public static Image flowerImage;
    /**
     * ActionSet.load returns null on any failure, so this field may be null.
     */
    public static ActionSet arrowAction = ActionSet.load("/newui/jiantou.act", new Image[]{Tools.loadPImage("/newui/jiantou.p")});
    public static ActionSet seedAction;
    public static ActionSet emoteAction;
    public static ActionSet shortcutAction;
    public static ActionSet effectAction;
    
    private UiImages() {
    }

    public static void loadImages() {
        // timeIcon1 acts as the loaded marker, so repeated calls do nothing. If that image fails
        // to load, it stays null and the whole batch is loaded again on the next call.
        if(timeIcon1 == null) {
        	
            tower18Image = Tools.loadPImage("/tower/m5_ui18.p");
           
            // A 20 ms pause between batches lets other threads run during this long load.
            Tools.sleep(20L);
            timeIcon1 = Tools.loadPImage("/ui/m5_shijian1.p");
            timeIcon2 = Tools.loadPImage("/ui/m5_shijian2.p");
            timeIcon3 = Tools.loadPImage("/ui/m5_shijian3.p");
            timeIcon4 = Tools.loadPImage("/ui/m5_shijian4.p");
            timeIcon5 = Tools.loadPImage("/ui/m5_shijian5.p");
            timeIcon6 = Tools.loadPImage("/ui/m5_shijian6.p");
            nextDayButton = Tools.loadPImage("/ui/ui_next_day.p");

            plantXImage = Tools.loadPImage("/plant/x.p");
            Tools.sleep(20L);
            uiImage005 = Tools.loadPImage("/newui/ui_005.p");
            uiImage017 = Tools.loadPImage("/newui/ui_017.p");
            uiImage004 = Tools.loadPImage("/newui/ui_004.p");
            uiImage006 = Tools.loadPImage("/newui/ui_006.p");
        	
            uiIcon7 = Tools.loadPImage("/ui/m5_ui7.p");
            uiIcon9 = Tools.loadPImage("/ui/m5_ui9.p");
            uiIcon13 = Tools.loadPImage("/ui/m5_ui13.p");
            Tools.sleep(20L);
            starIcon = Tools.loadPImage("/ui/ui_xingxing.p");
            gachaEgg = Tools.loadPImage("/ui/m5_niudan.p");
            plantIcon1 = Tools.loadPImage("/ui/m5_zw1.p");
            uiImage002 = Tools.loadPImage("/newui/ui_002.p");
            answerImage = Tools.loadPImage("/ui/m5_ans.p");
            Tools.sleep(20L);
            encyclopediaButton = Tools.loadPImage("/ui/m5_tujian.p");
            headerImage = Tools.loadPImage("/ui/m5_bantou.p");
            uiImage007 = Tools.loadPImage("/newui/ui_007.p");
          //补充资源
            fontName = Tools.loadPImage("/font/name.p");
            fontName1 = Tools.loadPImage("/font/name1.p");
            frameBorder = Tools.loadPImage("/newui/kuang00.p");
            beautifyName = Tools.loadPImage("/newui/beautifyname.p");
            Tools.sleep(20L);
        	
            cartridgeImage0 =  Tools.loadPImage("/tower/m5_cartridge0.p");
            cartridgeImage1 =  Tools.loadPImage("/tower/m5_cartridge1.p");
            cartridgeImage2 =  Tools.loadPImage("/tower/m5_cartridge2.p");
            cartridgeImage3 =  Tools.loadPImage("/tower/m5_cartridge3.p");
            seedAction = ActionSet.load("/plant/m5_zhongzi1.act", new Image[]{Tools.loadPImage("/plant/m5_zhongzi1.p")});
            effectAction = ActionSet.load("/ui/m5_xiaoguo.act", new Image[]{Tools.loadPImage("/ui/m5_xiaoguo.p")});
            Tools.sleep(20L);
            // The image order must match the image indexes used in the .act file. The array length
            // must equal its image count, or load returns null.
            emoteAction = ActionSet.load("/ui/ui_biaoqing.act", new Image[]{Tools.loadPImage("/ui/m5_huanxiang.p"), Tools.loadPImage("/ui/m5_cong1.p")});
            numberImage1 = Tools.loadPImage("/ui/1.p");
            numberImage2 = Tools.loadPImage("/ui/2.p");
            numberImage3 = Tools.loadPImage("/ui/3.p");
        	
            menuButton1 = Tools.loadPImage("/ui/caidan1.p");
            menuButton3 = Tools.loadPImage("/ui/caidan3.p");
            menuButton2 = Tools.loadPImage("/ui/caidan2.p");
            flowerImage = Tools.loadPImage("/ui/flower.p");
            rewardIcon = Tools.loadPImage("/newui/rewardicon.p");
            rewardName = Tools.loadPImage("/newui/rewardname.p");
            nameImage = Tools.loadPImage("/newui/mingzi.p");
            Tools.sleep(20L);
            // Five images are supplied here. The file's image count byte must also be 5.
            shortcutAction = ActionSet.load("/newui/ui_kuaijie.act", new Image[]{Tools.loadPImage("/newui/ui_018.p"), Tools.loadPImage("/newui/ui_018_0.p"), Tools.loadPImage("/newui/ui_zi.p"), Tools.loadPImage("/newui/ui_di.p"), Tools.loadPImage("/newui/kuaijiejian.p")});
        	
        }

    }

   
}
