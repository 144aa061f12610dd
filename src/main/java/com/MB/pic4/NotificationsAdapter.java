/*
 * Binds a list of notification models to list rows, showing each one's title, message and an image
 * decoded from a base64 string, with an error drawable as the fallback. Tapping a row that has a
 * link first adds one to that notification's "clicks" counter under the "notifications" node. It
 * then asks for confirmation in a dialog before handing the link to an external viewer. A row
 * without a link only shows a toast. The list passed to the constructor is read directly on every
 * call, and the one database reference created there serves every row.
 */
package com.MB.pic4;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read on each getCount/getView call, so it must not change without the adapter being told the
     * data set changed.
     */
    private List<NotificationModel> notifications;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Points at the "notifications" root; each click writes to the child keyed by the
     * notification's id.
     */
    private DatabaseReference databaseReference;

    public NotificationsAdapter(Context context, List<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference("notifications");
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered or items
        // are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the view if it's not already created
        if (convertView == null) {
            // attachToRoot is false because the AdapterView adds the row itself; a recycled
            // convertView skips inflation and has all its fields overwritten below.
            convertView = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
        }

        // Get the notification model for this position
        NotificationModel notification = notifications.get(position);

        // Set values to the views
        TextView title = convertView.findViewById(R.id.notificationTitle);
        TextView message = convertView.findViewById(R.id.notificationMessage);
        ImageView image = convertView.findViewById(R.id.notificationImage);

        title.setText(notification.getTitle());
        message.setText(notification.getMessage());

        String link = notification.getLink();
        Log.d("NotificationsAdapter", "Link: " + link);

        String base64Image = notification.getImageBase64();
        Log.d("NotificationsAdapter", "Image Base64: " + base64Image);

        // A null or empty string goes straight to the error drawable without attempting a decode.
        if (base64Image != null && !base64Image.isEmpty()) {
            // For a data URI such as "data:image/png;base64,AAAA", only the text after the first
            // comma ("AAAA") is kept; with no comma, indexOf gives -1 and substring(0) keeps the
            // whole string.
            if (base64Image.startsWith("data:image")) {
                base64Image = base64Image.substring(base64Image.indexOf(",") + 1);
            }

            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into the error drawable.
                byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
                // Returns null when the bytes are valid base64 but not a supported image format,
                // hence the separate null check.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageResource(R.drawable.ic_error); // Error image
                }
            } catch (IllegalArgumentException e) {
                image.setImageResource(R.drawable.ic_error); // Error image
            }
        } else {
            image.setImageResource(R.drawable.ic_error); // Error image
        }

        // The listener is set again on every bind so that a recycled row does not keep the link
        // and notification captured for an earlier position.
        convertView.setOnClickListener(v -> {
            if (link != null && !link.isEmpty()) {
                String notificationId = notification.getId();
                // ServerValue.increment is applied on the server, so taps from several devices add
                // up instead of overwriting each other; the count is written before the user
                // confirms, so declined dialogs are counted too.
                databaseReference.child(notificationId).child("clicks").setValue(ServerValue.increment(1));

                Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(true);

                TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);
                dialogMessage.setText("سيتم تحويلك إلى المتصفح لفتح الرابط. هل ترغب في المتابعة؟");

                Button yesButton = dialog.findViewById(R.id.yesButton);
                yesButton.setOnClickListener(view -> {
                    // Uri.parse does not validate the link; if no installed app can handle it,
                    // startActivity throws and the catch shows a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes whether or not the launch succeeded.
                    dialog.dismiss(); // Close the dialog
                });

                Button noButton = dialog.findViewById(R.id.noButton);
                noButton.setOnClickListener(view -> dialog.dismiss()); // Close the dialog

                dialog.show(); // Show the dialog
            } else {
                Toast.makeText(context, "لا يوجد رابط لفتح هذا الإشعار", Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }
}
