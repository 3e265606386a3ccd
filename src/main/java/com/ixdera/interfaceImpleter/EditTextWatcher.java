/*
 * Tracks whether every EditText in a list holds text and tells a CompleInfoInput. The constructor
 * tags each field with an EditHolder flag, and setCompleteInfoListener must run after it to attach
 * one mTextWatcher per field. On each edit the watcher updates its own field's flag. A non-empty
 * edit may schedule a check of all fields on Client.threadPool, while an emptied field reports
 * incompleteness at once.
 */
package com.ixdera.interfaceImpleter;

import IMClient.core.Client;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.List;

public class EditTextWatcher {

    public List<EditText> editTexts;
    private boolean isCompleteInfo = false;
    public CompleInfoInput compleInfoInput;

    public EditTextWatcher(List<EditText> editTexts){
        this.editTexts = editTexts;
        setTag();
    }
    private class EditHolder{
        /**
         * Despite its name, true means the field has text; only afterTextChanged sets it.
         */
        public boolean isNull = false;
    }

    /**
     * Every field starts as empty, and the watcher's getTag casts rely on these tags being
     * present.
     */
    private void setTag(){
        for(int i = 0; i < editTexts.size(); i ++){
            EditHolder editHolder = new EditHolder();
            editHolder.isNull = false;
            editTexts.get(i).setTag(editHolder);
        }
    }

    public void setCompleteInfoListener(CompleInfoInput compleInfoInput){
        this.compleInfoInput = compleInfoInput;
        for(int i = 0; i < editTexts.size(); i ++){
            editTexts.get(i).addTextChangedListener(new mTextWatcher(editTexts.get(i), editTexts));
        }
    }

    private class mTextWatcher implements TextWatcher{
        //变化前将被替换的字符数：
        public int preCount = 0;
        public EditText currentEditText;
        public List<EditText> editTexts;
        public mTextWatcher(EditText currentEditText, List<EditText> editTexts){
            this.editTexts = editTexts;
            this.currentEditText = currentEditText;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Stores how many characters this edit replaces, so afterTextChanged can decide
            // whether to check.
            preCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!(s.length() == 0)) {
                ((EditHolder)(currentEditText.getTag())).isNull = true;
                // The check runs only when nothing was replaced, as when typing into "ab" (count
                // 0); deleting one character (count 1) skips it.
                if(preCount == 0) {
                    Thread checkThread = new Thread(){
                        @Override
                        public void run(){
                            isCompleteInfo = false;
                            // A set flag makes the result true and the first unset one makes it
                            // false; with an empty list it stays false, so completeProcess is
                            // never called.
                            for(int j = 0; j < editTexts.size(); j ++) {
                                if (!((EditHolder)(editTexts.get(j).getTag())).isNull) {
                                    isCompleteInfo = false;
                                    break;
                                }
                                isCompleteInfo = true;
                            }
                            if(isCompleteInfo){
                                compleInfoInput.completeProcess();
                            }
                        }
                    };
                    Client.threadPool.execute(checkThread);
                }
            }else{
                ((EditHolder)(currentEditText.getTag())).isNull = false;
                // One empty field is enough to make the form incomplete, so the other fields are
                // not scanned.
                if(compleInfoInput != null) {
                    compleInfoInput.unCompleteProcess();
                }
            }
        }
    }

    public interface CompleInfoInput{
        public void completeProcess();
        public void unCompleteProcess();
    }
}
