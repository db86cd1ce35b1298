/*
 * A full-screen dialog showing a strip of page thumbnails for jumping to a page. onViewCreated
 * finds the reader controller fragment and builds one item adapter per page. Each adapter carries
 * a thumbnail, page number, selection state and alignment, and the list goes to RailwayView.
 * Tapping the cover or a page calls goToPage and dismisses. Right-to-left reading reverses the
 * item order. The window animation is cleared on pause and restored 500 ms after resume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

public class RailwayFragment extends AppCompatDialogFragment
{
   private ReaderDataHolder readerDataHolder;
   private RailwayView railwayView;
   private ReaderViewController readerViewController;

      public static RailwayFragment newInstance()
   {
      return new RailwayFragment();
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The style must be set in onCreate, before the dialog is created in onCreateDialog.
      setStyle(AppCompatDialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
      readerDataHolder = ReaderDataHolder.getReaderDataHolder();
   }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.reader_railway_layout, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // The controller is looked up by container id and cast. It must be found before
      // fillViewAdaptersFromModel, which reads its current pages, and before any click.
      readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
      railwayView = (RailwayView) view;
      railwayView.setRailwayViewCallback(railwayViewCallback);
      fillViewAdaptersFromModel();
   }

   private void fillViewAdaptersFromModel()
   {
      RailwayView.RailwayViewAdapter railwayViewAdapter = new RailwayView.RailwayViewAdapter();
      // The slider value is rounded and made one-based; for example, 4.6 is labelled as page 6.
      railwayViewAdapter.labelFormatter = value -> getString(R.string.page_number, Math.round(value) + 1);
      railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(0);
      railwayViewAdapter.isSliderInverted = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
      // When single pages are forced by landscape mode or a portrait-only reader,
      // getThumbnailAlignment centres every thumbnail.
      boolean isSinglePageOnly = readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY
              || ((ReaderActivity)requireActivity()).getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;

      for (int pageIndex = 0; pageIndex < readerDataHolder.getDocumentPagesCount(); pageIndex++)
      {
         RailwayItemView.RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemView.RailwayItemViewAdapter();
         railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(pageIndex);
         // In right-to-left reading the positions are mirrored; with 10 pages, position 0 shows
         // index 9, numbered 10.
         int finalIndex = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
                 readerDataHolder.getDocumentPagesCount() - 1 - pageIndex : pageIndex;
         railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(finalIndex);
         railwayItemViewAdapter.pageNumber = finalIndex + 1;
         railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(finalIndex, isSinglePageOnly);
         railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
      }

      railwayView.fillViewWithData(railwayViewAdapter);
   }

   private RailwayItemView.ThumbnailAlignment getThumbnailAlignment(int pageIndex, boolean isSinglePageOnly)
   {
      // The cover (index 0) is always centred, and so is the last page when the count is even.
      // Otherwise, in left-to-right reading odd indexes align TO_RIGHT and even ones TO_LEFT,
      // mirrored for right-to-left. With 10 pages left to right, this gives 0 centre, 1 right, 2
      // left, up to 8 left and 9 centre.
      boolean isLastPageAndPagesCountEven = pageIndex == readerDataHolder.getDocumentPagesCount() - 1 && readerDataHolder.getDocumentPagesCount() % 2 == 0;
      if (isSinglePageOnly || pageIndex == 0 || isLastPageAndPagesCountEven)
         return RailwayItemView.ThumbnailAlignment.CENTER;

      return pageIndex % 2 == 1 ?
              readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
                      RailwayItemView.ThumbnailAlignment.TO_LEFT :
                      RailwayItemView.ThumbnailAlignment.TO_RIGHT :
              readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
                      RailwayItemView.ThumbnailAlignment.TO_RIGHT :
                      RailwayItemView.ThumbnailAlignment.TO_LEFT;
   }

   private final RailwayView.RailwayViewCallback railwayViewCallback = new RailwayView.RailwayViewCallback()
   {
      @Override
      public void onCoverThumbClicked()
      {
         // The cover target follows reading direction; 10 pages read right to left go to index 9,
         // otherwise to 0.
         int pageIndex = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
                 readerDataHolder.getDocumentPagesCount() - 1 : 0;
         readerViewController.goToPage(pageIndex);
         // Allowing state loss keeps a dismiss after the host saved its state from throwing.
         dismissAllowingStateLoss();
      }

      @Override
      public void onPageClickedAtIndex(int pageIndex)
      {
         readerViewController.goToPage(pageIndex);
         dismissAllowingStateLoss();
      }
   };

   @NonNull
   @Override
   public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
   {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
      // Centring waits for the show event, when the view is attached. The flag tells RailwayView
      // about the mirrored right-to-left landscape layout.
      dialog.setOnShowListener(dialogInterface ->
      {
         boolean isRightToLeftLandscape = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
         railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), isRightToLeftLandscape);
      });

      return dialog;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The slide animation is replaced while paused; the delayed post in onResume puts it back.
      requireDialog().getWindow().setWindowAnimations(-1);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // No view means onCreateView produced none, so there is nothing to post on.
      if (getView() == null)
         return;

      // The 500 ms delay passes before the slide style returns. The getDialog check covers a
      // dismiss during that wait.
      requireView().postDelayed(() ->
      {
         if (getDialog() != null)
            requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
      }, 500L);
   }
}
