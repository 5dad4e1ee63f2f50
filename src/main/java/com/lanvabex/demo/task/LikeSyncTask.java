/*
 * Posts a randomly chosen canned text through the TAPI client for a given user and target id, and
 * returns the raw response string, or null if the call throws.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.util.G;
import com.tencent.weibo.api.TAPI;

public class LikeSyncTask extends BaseAPITask<Object>{
    private Usermain mUser;
    private String reid;
    /**
     * With rd from 0 to 9, the first and second templates are each picked three times in ten and
     * the third and fourth twice (2, 6 and 3, 7).
     */
    private String[] likeTpl = {"见过有才的，没见过这么有才的，你在#漫画君#的大作真是笑屎我，没办法不喜欢啊，我只能说在通往牛逼的路上，你一路狂奔，期待你的更多佳作！！",
            "没天理啊，居然这么有意思，感觉我不会再爱了，期待你更多的作品啊~~",
            "太有才了，差点就被你的天赋给秒杀了，魂淡，这些小表情实在是太丰富啦，让我忍不住就点了喜欢 。。。期待更多佳作啊亲~~求给力！！",
            "刚在#漫画君#看了你的大作，非常过瘾，好久没有人能让我感觉到如此清新脱俗了，深得我心啊， 果断推荐！！！期待更多佳作啊亲~~求给力！！"};

    @Override
    protected String doInBackground(Object... objects) {
        // objects[0] must be a Usermain, whose getTqqOAuth result is the first API argument, and
        // objects[1] a String; other types throw ClassCastException before the try.
        mUser = (Usermain) objects[0];
        reid = (String) objects[1];
        // rd runs 0 to 9, and rd % 4 picks a template. For example, 9 % 4 = 1 selects the second.
        int rd = (int) Math.floor(Math.random()*10);
        String content = likeTpl[rd % likeTpl.length];
        // OAuth version 2.a
        TAPI api = new TAPI("2.a");
        String rsp = null;
        try {
            rsp = api.reAdd(mUser.getTqqOAuth(), "json", content, G.getLocalIpAddress(), reid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rsp;
    }
}
