/*
 * Screen showing the result of a boarding-pass lookup. The serialized BoardingPassResult is read
 * from the arguments, and each product becomes a BoardingPassProduct child card in the list
 * container, in the order sortProducts gives. If there are no products, a not-found message
 * replaces the list.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.BoardingPassResult;
import hu.ixsazo.backstagemobile.retrofit.TransactionProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a list of boarding pass tickets
 */
public class BoardingPassFragment extends BaseFragment {

    private static final String ARG_BOARDING_PASS = "boardingpass";

    /**
     * The result goes into the arguments bundle, so it is still there when the fragment is
     * recreated.
     */
    public static BoardingPassFragment newInstance(BoardingPassResult boardingPass) {
        BoardingPassFragment fragment = new BoardingPassFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOARDING_PASS, boardingPass);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_pass, container, false);
        // Without arguments, the bare layout is returned and no transaction is started.
        if (getArguments() == null) {
            return view;
        }

        BoardingPassResult boardingPassResult = (BoardingPassResult) getArguments().getSerializable(ARG_BOARDING_PASS);

        // The cards are this fragment's children, so they are kept and restored with it.
        FragmentTransaction tr = getChildFragmentManager().beginTransaction();

        // With no products, the not-found message is shown and the list is hidden. The empty
        // transaction is still committed. Cards kept from an earlier view (after a rotation or on
        // return from the back stack) are not added again.
        if (boardingPassResult.getProducts() == null || boardingPassResult.getProducts().isEmpty()) {
            View error = view.findViewById(R.id.boarding_pass_not_found);
            error.setVisibility(View.VISIBLE);

            View products = view.findViewById(R.id.boarding_pass_scrollview);
            products.setVisibility(View.GONE);
        } else if (getChildFragmentManager().getFragments().isEmpty()) {

            // Tags follow the sorted order: "card_0" is the first card shown, "card_1" the next.
            int idx = 0;
            for (TransactionProduct product : sortProducts(boardingPassResult.getProducts())) {
                BoardingPassProduct productCard = BoardingPassProduct.newInstance(product);
                tr.add(R.id.boarding_pass_product_list, productCard, "card_"+idx);
                idx++;
            }
        }

        // commit schedules the transaction, so the cards are attached only after it runs.
        tr.commit();
        return view;
    }

    /**
     * Three passes put redeemable products first, then non-redeemable valid ones, then the rest,
     * keeping input order within each group. The conditions split the products with no overlap, so
     * each appears exactly once. Example: [A (not redeemable, valid), B (redeemable), C (not
     * redeemable, redeemed)] becomes [B, A, C].
     */
    private List<TransactionProduct> sortProducts(List<TransactionProduct> products) {
        List<TransactionProduct> sortedProducts = new ArrayList<>();

        for (TransactionProduct product : products) {
            if (product.getRedeemable()) {
                sortedProducts.add(product);
            }
        }

        for (TransactionProduct product : products) {
            if (!product.getRedeemable() && product.getTransactionProductStatus().equals(ApiStatus.PRODUCT_VALID)) {
                sortedProducts.add(product);
            }
        }

        for (TransactionProduct product : products) {
            if (!product.getRedeemable() && !product.getTransactionProductStatus().equals(ApiStatus.PRODUCT_VALID)) {
                sortedProducts.add(product);
            }
        }

        return sortedProducts;
    }
}
