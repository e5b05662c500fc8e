/*
 * Holds shared UI images and action sets in static fields. panelImage, tipBoxImage and arrowAction
 * load when the class initializes; every other field loads in one batch in loadImages and stays
 * null until that runs. Images come from Tools.loadPImage, which returns null instead of throwing,
 * so any field may be null after loading. Each action set receives its images in the order the
 * action file's part image indexes expect, and ActionSet.load yields null when the file's image
 * count differs from the array length.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class UiImages
{
    public static Image dayLabelImage;
    public static Image timeBarEndImage;
    public static Image timeBarImage;
    public static Image timeBarStartImage;
    public static Image timeMarkerImage;
    public static Image weekdayImage;
    /**
     * Loaded at class initialization, so it is ready as soon as UiImages is first used, before any
     * loadImages call.
     */
    public static Image panelImage = Tools.loadPImage("/newui/ui_003.p");
    public static Image undiscoveredPlantImage;
    public static Image titleBarImage;  //收获框
    public static Image sceneSwitchImage;	//翻拍框
    public static Image seedShopTitle;	//黑色对话框
    public static Image bagTitleImage;	//白色对话框
    public static Image scrollBarImage;	//警告 问号
    public static Image coinPanelImage;	//警告 叹号
    public static Image confirmBoxImage;
    public static Image seedIconsImage;
    public static Image infoPanelImage;
    
    public static Image shadeImage;
    public static Image starIcon;
    public static Image randomSeedImage;
    public static Image toolIconsImage;
    public static Image numberImage;
    public static Image tipBoxImage = Tools.loadPImage("/ui/m5_ui23.p");
    public static Image bannerImage;
    
    public static Image cartridgeImage0;
    public static Image cartridgeImage1;
    public static Image cartridgeImage2;
    public static Image cartridgeImage3;
    public static Image toolShopTitle;
    //补充
    public static Image plantNamesImage;
    public static Image itemNamesImage;
    public static Image listCursorImage;
    public static Image decorNamesImage;
    public static Image rewardIcon;
    public static Image rewardName;
    public static Image roleNameImage;
    public static Image floatingCoin;
    public static Image menuIcons;
    public static Image subMenuIcons;
    public static Image marketMenuIcons;
    public static Image menuImage;
    public static Image subMenuImage;
    public static Image marketMenuImage;
    public static Image menuCursorImage;
    /**
     * Built during static initialization as well; its one-image array must match the count stored
     * in the action file, or the field is null.
     */
    public static ActionSet arrowAction = ActionSet.load("/newui/jiantou.act", new Image[]{Tools.loadPImage("/newui/jiantou.p")});
    public static ActionSet seedAction;
    public static ActionSet emoteAction;
    public static ActionSet shortcutAction;
    public static ActionSet effectAction;
    
    /**
     * Static fields only; the class is never instantiated.
     */
    private UiImages() {
    }

    public static void loadImages() {
        // timeBarImage acts as the loaded marker, so repeated calls do nothing. If that image fails
        // to load, it stays null and the whole batch is loaded again on the next call.
        if(timeBarImage == null) {
        	
            // Each assignment in the batch overwrites its field, so a repeated batch replaces
            // earlier images rather than keeping them.
            floatingCoin = Tools.loadPImage("/tower/m5_ui18.p");
           
            // Pauses the calling thread 20 ms between groups of loads; an interrupted sleep is
            // printed and loading continues.
            Tools.sleep(20L);
            timeBarImage = Tools.loadPImage("/ui/m5_shijian1.p");
            timeBarStartImage = Tools.loadPImage("/ui/m5_shijian2.p");
            timeBarEndImage = Tools.loadPImage("/ui/m5_shijian3.p");
            timeMarkerImage = Tools.loadPImage("/ui/m5_shijian4.p");
            dayLabelImage = Tools.loadPImage("/ui/m5_shijian5.p");
            weekdayImage = Tools.loadPImage("/ui/m5_shijian6.p");
            bannerImage = Tools.loadPImage("/ui/ui_next_day.p");

            undiscoveredPlantImage = Tools.loadPImage("/plant/x.p");
            Tools.sleep(20L);
            sceneSwitchImage = Tools.loadPImage("/newui/ui_005.p");
            titleBarImage = Tools.loadPImage("/newui/ui_017.p");
            seedShopTitle = Tools.loadPImage("/newui/ui_004.p");
            bagTitleImage = Tools.loadPImage("/newui/ui_006.p");
        	
            scrollBarImage = Tools.loadPImage("/ui/m5_ui7.p");
            coinPanelImage = Tools.loadPImage("/ui/m5_ui9.p");
            confirmBoxImage = Tools.loadPImage("/ui/m5_ui13.p");
            Tools.sleep(20L);
            starIcon = Tools.loadPImage("/ui/ui_xingxing.p");
            randomSeedImage = Tools.loadPImage("/ui/m5_niudan.p");
            seedIconsImage = Tools.loadPImage("/ui/m5_zw1.p");
            numberImage = Tools.loadPImage("/newui/ui_002.p");
            toolIconsImage = Tools.loadPImage("/ui/m5_ans.p");
            Tools.sleep(20L);
            infoPanelImage = Tools.loadPImage("/ui/m5_tujian.p");
            shadeImage = Tools.loadPImage("/ui/m5_bantou.p");
            toolShopTitle = Tools.loadPImage("/newui/ui_007.p");
          //补充资源
            plantNamesImage = Tools.loadPImage("/font/name.p");
            itemNamesImage = Tools.loadPImage("/font/name1.p");
            listCursorImage = Tools.loadPImage("/newui/kuang00.p");
            decorNamesImage = Tools.loadPImage("/newui/beautifyname.p");
            Tools.sleep(20L);
        	
            // The four cartridge images are separate fields, so code picks one by name rather than
            // by index.
            cartridgeImage0 =  Tools.loadPImage("/tower/m5_cartridge0.p");
            cartridgeImage1 =  Tools.loadPImage("/tower/m5_cartridge1.p");
            cartridgeImage2 =  Tools.loadPImage("/tower/m5_cartridge2.p");
            cartridgeImage3 =  Tools.loadPImage("/tower/m5_cartridge3.p");
            // Each action set gets a freshly loaded image array, and element order is the image
            // index its frames use.
            seedAction = ActionSet.load("/plant/m5_zhongzi1.act", new Image[]{Tools.loadPImage("/plant/m5_zhongzi1.p")});
            effectAction = ActionSet.load("/ui/m5_xiaoguo.act", new Image[]{Tools.loadPImage("/ui/m5_xiaoguo.p")});
            Tools.sleep(20L);
            // Two images: element 0 and element 1 are the image indexes this action file's parts
            // refer to.
            emoteAction = ActionSet.load("/ui/ui_biaoqing.act", new Image[]{Tools.loadPImage("/ui/m5_huanxiang.p"), Tools.loadPImage("/ui/m5_cong1.p")});
            menuIcons = Tools.loadPImage("/ui/1.p");
            subMenuIcons = Tools.loadPImage("/ui/2.p");
            marketMenuIcons = Tools.loadPImage("/ui/3.p");
        	
            menuImage = Tools.loadPImage("/ui/caidan1.p");
            marketMenuImage = Tools.loadPImage("/ui/caidan3.p");
            subMenuImage = Tools.loadPImage("/ui/caidan2.p");
            menuCursorImage = Tools.loadPImage("/ui/flower.p");
            rewardIcon = Tools.loadPImage("/newui/rewardicon.p");
            rewardName = Tools.loadPImage("/newui/rewardname.p");
            roleNameImage = Tools.loadPImage("/newui/mingzi.p");
            Tools.sleep(20L);
            // Five images in the order the file's image indexes expect; if any count mismatch
            // occurs, shortcutAction is left null.
            shortcutAction = ActionSet.load("/newui/ui_kuaijie.act", new Image[]{Tools.loadPImage("/newui/ui_018.p"), Tools.loadPImage("/newui/ui_018_0.p"), Tools.loadPImage("/newui/ui_zi.p"), Tools.loadPImage("/newui/ui_di.p"), Tools.loadPImage("/newui/kuaijiejian.p")});
        	
        }

    }

   
}
