/*
 * Shows one row per program run in a title-less dialog and lets the editor mark each row with its
 * outcome. ResultDialogBuilder owns the dialog and two parallel lists, row text views and row
 * views, whose indices follow the order rows were added. createDialog must run before addResult,
 * updateResult or showDialog, because it inflates the layout and creates the lists. Closing the
 * dialog through its button or a cancel empties both lists and the row container, so the next run
 * numbers its rows from 0 again.
 */
package com.valvoro.cspcode.codeEditor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoro.cspcode.R;

import java.util.ArrayList;

public class CodeResultDialog extends Dialog {
    public CodeResultDialog(Context context) {
        super(context);
    }

    public  static  class ResultDialogBuilder {
        private Context context;
        private  CodeResultDialog dialog=null;
        private  View contentView;
        private  ArrayList textViews;
        private  ArrayList itemViews;

        public ResultDialogBuilder(Context context) {
            this.context = context;
        }

        public CodeResultDialog createDialog(){

            // Each call makes a new dialog and fresh lists, dropping any earlier rows.
            dialog = new CodeResultDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(R.layout.code_result,null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
            final Button sureBtn = contentView.findViewById(R.id.sure_result_btn);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            sureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textViews.clear();
                    itemViews.clear();
                    LinearLayout resultList=contentView.findViewById(R.id.result_list);
                    resultList.removeAllViews();
                    dialog.dismiss();
                }
            });
            // The back key and a touch outside cancel the dialog; they clear the rows as the
            // button does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelled) {
                    sureBtn.performClick();
                }
            });

            textViews =new ArrayList();
            itemViews =new ArrayList();

            return dialog;
        }

        public void addResult(String info){
            View contentView;
            TextView resultText;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Each row is inflated from code_result_item and appended to result_list; its view and
            // text view are stored at the same index.
            contentView = inflater.inflate(R.layout.code_result_item,null);
            LinearLayout resultList=this.contentView.findViewById(R.id.result_list);
            resultText=contentView.findViewById(R.id.result_item);
            resultText.setText(info);
            resultList.addView(contentView);
            textViews.add(resultText);
            itemViews.add(contentView);
        }

        public void updateResult(String text,int index){
           // An index out of range is ignored; for example, index 2 with two rows changes nothing.
           // Marking a row with the error text turns it red, and no other text resets that colour.
           if( textViews.size()>0 && index<textViews.size()) {
               TextView resultText=(TextView)textViews.get(index);
               resultText.setText(text);
               if(text=="错误"){
                   View item=(View)itemViews.get(index);
                   item.setBackgroundColor(Color.RED);
               }
           }
        }

        /**
         * Any row with the error text fails the result. With no rows the result counts as passing.
         */
        public boolean isPassing(){
            // Rows still showing the running or timeout text count as passing.
            for(int i=0;i<textViews.size();i++){
                TextView text=(TextView) textViews.get(i);
                String content=text.getText().toString();
                if(content.equals("错误")){
                    return false;
                }
            }
            return true;
        }

        public void showDialog(){
            // Re-shows the dialog made by createDialog, with its rows kept.
            dialog.show();
        }

    }
}
