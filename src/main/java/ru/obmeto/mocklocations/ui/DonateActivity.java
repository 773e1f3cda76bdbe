/*
 * Mirrors BillingRepository state on screen. Observers fill the list from the product details,
 * check the selected product and thank the user after a donation. Clicks only pass the choice or
 * the purchase request back to the repository, and the checked row is then set from the
 * repository's selected product.
 */
package ru.obmeto.mocklocations.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.BillingRepository;

/**
 * Lists the donation products sorted by price; Donate buys the selected one.
 */
public class DonateActivity extends AppCompatActivity {
    private BillingRepository billing;
    /**
     * Holds the same products in the same order as the adapter rows, so a row position indexes
     * this list.
     */
    private final ArrayList<ProductDetails> products = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        billing = BillingRepository.Companion.getInstance(getApplication());
        list = findViewById(R.id.donate_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> billing.setSelectedProduct(products.get(position)));

        // The observers are registered before connect is called, so whatever the repository posts
        // from then on already has a listener; with this lifecycle owner, values reach the screen
        // only while it is started.
        billing.getProductDetails().observe(this, this::showProducts);
        billing.getSelectedProduct().observe(this, this::showSelected);
        billing.getDonationPurchased().observe(this, purchased -> {
            if (Boolean.TRUE.equals(purchased)) {
                Toast.makeText(this, R.string.donate_thanks, Toast.LENGTH_LONG).show();
                // LiveData hands its last value to each new observer, so unless the value changes
                // after the toast, a recreated screen would show the thanks again.
                billing.clearDonationPurchased();
            }
        });
        findViewById(R.id.donate_button).setOnClickListener(v -> billing.launchBillingFlowForSelected(this));
        billing.connect(this);
    }

    private void showProducts(List<ProductDetails> details) {
        products.clear();
        products.addAll(details);
        adapter.clear();
        for (ProductDetails product : details) {
            adapter.add(product.getName() + "  " + product.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }
        // The selection may arrive before the products; checking it again here places it once the
        // rows exist.
        showSelected(billing.getSelectedProduct().getValue());
    }

    private void showSelected(ProductDetails product) {
        // indexOf uses equals; a null or unknown product gives -1, and then nothing is checked.
        int position = products.indexOf(product);
        if (position >= 0) list.setItemChecked(position, true);
    }
}
