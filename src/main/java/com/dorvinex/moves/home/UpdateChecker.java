/*
 * Watches the config/versionandroid/app node of the Firebase Realtime Database and hands each
 * value, read as an UpdatePojo, to the listener when its versionint is above 93. Listening starts
 * in the constructor and lasts until stopListening removes the same listener.
 */
package com.dorvinex.moves.home;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.moves.pojo.UpdatePojo;

public class UpdateChecker {

    private UpdateListener listener;
    private DatabaseReference updateRef;
    private ValueEventListener updateListener;

    public UpdateChecker(UpdateListener listener) {
        this.listener=listener;
        listenForUpdates();
    }

    private void notifyIfNewer(UpdatePojo update){
            // Strictly greater: a versionint of exactly 93 does not notify.
            if(93<update.getVersionint()){
                listener.onUpdateAvailable(update);
            }

    }

    void listenForUpdates(){
        DatabaseReference mFirebaseDatabaseRef = FirebaseDatabase.getInstance().getReference();
        updateRef = mFirebaseDatabaseRef.child("config").child("versionandroid").child("app");
        // Kept in a field because removeEventListener needs this same instance; Firebase calls
        // onDataChange with current data and again on each change, so the prompt can appear more
        // than once.
        updateRef.addValueEventListener(updateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(null!=dataSnapshot.getValue()){
                    UpdatePojo update= dataSnapshot.getValue(UpdatePojo.class);
                    //compare versions and notify
                    notifyIfNewer(update);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /** Stops listening, so a screen that is gone is told of no more updates. */
    void stopListening(){
        updateRef.removeEventListener(updateListener);
    }
}
