/*
 * Fills the editor's symbol grid and turns taps into edits of the CodeView text at the cursor. The
 * class is built directly with the editor and its CodeView, and bindGrid pairs the keys with a
 * SymbolAdapter. A grid position indexes keys, and positions 12 and 25 hold empty strings that act
 * as delete and newline, which the adapter draws as icons. Bracket and quote keys insert both
 * halves and step the cursor back between them.
 */
package com.valvoro.cspcode.codeEditor;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valvoro.cspcode.R;

import code.editor.view.CodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SymbolKeyboard extends Activity {

    /**
     * 26 entries whose order is the grid order. The handlers below pick the special keys by index,
     * so inserting or removing a key shifts them.
     */
    private String[] keys=new String[]{";",",","=","&","|","!","%","+","-","*","/","\\",""
                                  ,"{ }","( )","\"  \"","\'  \'","[ ]","<",">"
                                  ,"#",".","_",":","~",""};

    /**
     * Map key that links each entry's text to the itemText view in the adapter.
     */
    private String itemKey="text_item";
    CodeEditorActivity editor;
    CodeView codeView;

    SymbolKeyboard(   CodeEditorActivity editor,
                      CodeView codeView) {
        this.editor=editor;
        this.codeView=codeView;
    }

    //构建 key的 列表
    private List<HashMap<String, Object>> buildKeyList() {

        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < keys.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(itemKey, keys[i]);
            list.add(map);
        }
        return list;
    }

    private void moveCursorBack(){
        // Steps one character left of the selection start. After a pair such as "()" is inserted
        // at the cursor, this lands between the two characters.
        EditText editText= codeView.getCodeText();
        editText.setSelection(editText.getSelectionStart() - 1);
    }

    public void bindGrid(){
        GridView gv_desktop = editor.findViewById(R.id.gridview);
        SymbolAdapter adapter = new SymbolAdapter(
                editor,buildKeyList(),R.layout.gridview_item,
                new String[] { itemKey },
                new int[] { R.id.itemText });
        gv_desktop.setAdapter(adapter);

        gv_desktop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String insertedStr="";
                int start, end;

                Log.e("index ",position+"");
                EditText editText = codeView.getCodeText();
                Editable editable = editText.getText();
                // With a selection, a symbol is inserted at its start and the selected text stays.
                start = editText.getSelectionStart();
                end = editText.getSelectionEnd();
                // Delete removes the single character before the cursor. At offset 0 nothing
                // happens, and a selection is not removed as a whole.
                if(position==12) {
                    if(start>0) {
                        editable.delete(start - 1, start);
                    }
                    return;
                } else if(position==13){
                    insertedStr="{}";
                } else if(position==14){
                    insertedStr="()";
                } else if(position==15) {
                    insertedStr="\"\"";
                } else if(position==16) {
                    insertedStr="\'\'";
                } else if(position==17){
                    insertedStr="[]";
                } else if(position==25){
                    // Newline copies the leading spaces of the cursor's layout line; for example,
                    // a cursor on "    x=1;" inserts a newline plus four spaces. Tabs are not
                    // copied, and nothing is inserted while text is selected or before the layout
                    // exists.
                    String space="";
                    int i;
                    Layout layout =  editText.getLayout();
                    if(layout==null){
                        return;
                    }
                    if(start!=end){
                        return;
                    }
                    int line = layout.getLineForOffset(start);
                    int index = layout.getLineStart(line);
                    for( i=index;i<editable.length();i++) {
                        if(editable.charAt(i)==' '){
                            space+=" ";
                        } else {
                            break;
                        }
                    }
                    insertedStr="\n"+space;
                } else {
                    // Every other position inserts its key text unchanged.
                    insertedStr=keys[position];
                }
                editable.insert(start, insertedStr);
                if( position>=13 && position<=17 ){
                    //光标移动到中间
                    moveCursorBack();
                }
            }
        });
    }

    /**
     * SimpleAdapter binds each key's text to itemText; this subclass only adjusts the icon.
     */
    class SymbolAdapter extends SimpleAdapter {

        public SymbolAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource,
                             String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * 删除键和换行键显示图标，其余条目隐藏图标
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView tv=view.findViewById(R.id.itemText);
            ImageView keyIcon=view.findViewById(R.id.key_icon);
            if(position==12){       //删除键
                tv.setText("");
                keyIcon.setImageResource(R.drawable.key_delete);
                keyIcon.setVisibility(View.VISIBLE);
            } else if(position==25) {  //换行键
                tv.setText("");
                keyIcon.setImageResource(R.drawable.key_return);
                keyIcon.setVisibility(View.VISIBLE);
            } else {
                keyIcon.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }


}
