/*
 * Opens a camera preview that decodes one barcode, then returns its text to the calling activity
 * under the "qr_code" extra with RESULT_OK and closes. Leaving without a scan returns the
 * activity's default result, RESULT_CANCELED, with no data.
 */
package gps.toanthangtracking;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Reads one QR code with the camera and hands its text back as the "qr_code" extra.
 */
public class BarcodeScanner extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;

    BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Intent data = new Intent();
            data.putExtra("qr_code", result.getText());
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle fires the callback for the first read only, so finish() runs once.
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts and stops with the activity's resume and pause, so the camera is let
        // go while another screen is in front.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
