/*
 * Static glue between the login screen and a guide worker. A worker registered through
 * setGuideWorker is asked, off the main thread, to update when the login screen has left the
 * infa_guide_update flag set. infaOnClick reopens the login screen so another account can be
 * added.
 */
package com.gardario;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

public class InfaHelper {
    public static GuideWorker guideWorker = null;

    public static void setGuideWorker(GuideWorker worker) {
        InfaHelper.guideWorker = worker;
    }
     /**
      * Type 0 does nothing. Otherwise the flag is read and then committed back to false right
      * after the task starts, so each flag raised by the login screen starts one update.
      */
     public static void updateGuide(Context ctx,int type){
         if(type!= 0){
             SharedPreferences sp = ctx.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
             if(sp.getBoolean("infa_guide_update",false)){
                 new UpdateGuideTask().execute();
                 sp.edit().putBoolean("infa_guide_update",false).commit();
             }
         }
     }
    static public void test(String input) {

        setGuideWorker(null);
        InfaHelper.updateGuide(null,1);
        View v = new View(null);
        v.setOnClickListener(new InfaHelper.infaOnClick());

    }
    public static class infaOnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The addAccount extra keeps the login screen's onCreate from forwarding to
            // MainActivity even after setup is done.
            Context ctx = v.getContext();
            Intent i = new Intent(ctx, InfaLoginActivity.class);
            i.putExtra("addAccount",true);
            ctx.startActivity(i);
        }
    }

    static class UpdateGuideTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The task reads the static guideWorker when it runs, not when it is created, so
            // setGuideWorker must have stored a worker by then.
            guideWorker.onUpdate(new Object());
            return null;
        }
    }

}
