/*
 * Runs a one-to-one chat between the signed-in user and one matched user. onCreate loads both
 * users from the local database, computes a compatibility score, starts an asynchronous photo
 * request, loads the first stored page of messages and wires the views. New messages come from
 * sending, from a server fetch on each resume, and from bus events. They are inserted at index 0
 * of messageList, which backs a reverse-layout RecyclerView, while older database pages are
 * appended at the end. The profile and unmatch actions need pessoa, which exists only after the
 * photo request finishes; if asked for earlier, they show the loader and set a flag so the photo
 * callback runs them.
 */
package fenverio.matchstars.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pkmmte.view.CircularImageView;
import com.squareup.otto.Subscribe;

import fenverio.matchstars.Adapters.ChatMessageAdapter;
import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Interfaces.AdapterActivityCallback;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.SignMessages;
import fenverio.matchstars.Uteis.UtilNetWork;
import fenverio.matchstars.bus.ChatBus;
import fenverio.matchstars.handlers.UnmatchNotificationHandler;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.model.gson.matchapi.MatchApiResponseArray;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.ChatService;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;
import fenverio.matchstars.servico.UserAPI;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class ChatActivity extends AppCompatActivity
    implements AdapterActivityCallback {

  private static final String TAG = "fenverio.matchstars.Activities.ChatActivity";
  private static final int MESSAGE_NOTIFICATION_ID = 2;
  private BaseUser appUser;
  private BaseUser matchUser;
  private RecyclerView mRecyclerView;
  private ChatMessageAdapter mAdapter;
  private LinearLayoutManager mLayoutManager;
  /**
   * Shared with the adapter and ordered newest first: index 0 is the latest message and is drawn
   * at the bottom because the layout is reversed.
   */
  private List<ChatMessage> messageList;
  private CircularImageView userImage;
  private UserMatch userMatch;
  private Button sendMessageButton;
  private EditText messageText;
  private TextView nameMath;
  private TextView btnCheckPerfil;
  private SessionManager sessionManager;
  private String tokenApi;
  private ArrayList<Foto> fotosAmigo;
  String urlPhoto;
  String profilePhoto;
  DateRelationCalculator calc;
  /**
   * Set when the user asks for the profile or an unmatch before pessoa exists; the photo callback
   * checks both flags to run the deferred action.
   */
  private boolean shouldOpenAfterEnd = false;
  private boolean shouldUnmatchAfterEnd = false;
  float score;
  String dizeres;
  /**
   * Profile card data, null until the photo request succeeds; it gates openMatchProfile and
   * showUnmatchConfirmation.
   */
  DataDosCartoes pessoa;
  private boolean buttonEnabled = false;
  ProgressDialog loader;

  /**
   * Index of the next database page to read; each pullPageFromDatabase call reads that page and
   * then increments it.
   */
  private int currentPage = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);

    sessionManager = new SessionManager();
    messageList = new ArrayList<>();
    loader = new ProgressDialog(this);
    loader.setMessage(getString(R.string.loading));

    // Lets handleNewMessageReceived receive pushed messages; onDestroy unregisters it.
    ChatBus.getInstance().register(this);
    tokenApi = sessionManager.getUserInfo("token");

    String id = sessionManager.getUserInfo("id");
    // userId is used both for the Facebook picture URL and as the row key for BaseUser.load.
    Long userId = getIntent().getExtras().getLong("userId");
    urlPhoto = FacebookUtil.getProfilePictureURLFromID(userId, true);

    appUser = BaseUser.find(id);
    matchUser = BaseUser.load(BaseUser.class, userId);
    calc =
        new DateRelationCalculator(matchUser.getDateBirth(), appUser.getDateBirth());

    // The score is computed once here and later reused when pessoa is built.
    score = calc.calculate();
    // The request is asynchronous, so pessoa stays null after onCreate returns, until onFinish
    // runs.
    getFriendPicturesFromService();

    dizeres = SignMessages.getTextForSign(calc.getSignoSolData2(),
        calc.getSignoJupiterData2(),
        calc.getSignoMarteData2(),
        calc.getSignoVenusData2(),
        this);

    // The first page is read before configureView, so the adapter is created over a list that
    // already holds the stored messages.
    pullPageFromDatabase();
    configureView();

    // If there is no match row, the unread and new-match flags are left alone.
    userMatch = UserMatch.findUniqueMatch(appUser.getUserId(), matchUser.getUserId());

    if (userMatch != null) {
      userMatch.setUnread(false);
      userMatch.save();
    }
  }

  private void getFriendPicturesFromService() {

    PhotosAPI.obterFotos(this, String.valueOf(matchUser.getUserId()), tokenApi, new OnWebServiceCompleted() {

      @Override
      public void onError(ServiceDataReceived data) {
        data.getError().printStackTrace();
        // Without the photos the profile cannot open, so a waiting loader is hidden.
        loader.dismiss();
      }

      @Override
      public void onFinish(ServiceDataReceived data) {
        ChatBus.getInstance().register(this);
        Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

        // The TypeToken keeps the generic Foto type so that Gson can build the typed response.
        Type parseType = new TypeToken<MatchApiResponseArray<Foto>>() {
        }.getType();
        MatchApiResponseArray<Foto> json = gson.fromJson(data.getJson(), parseType);
        // The data array is copied into a mutable list for the profile card.
        fotosAmigo = new ArrayList<>(Arrays.asList(json.getData()));

        // Age in years from the "<days> ..." difference string
        String timeOfBeing = DateUtil.getTimeDifference(matchUser.getDateBirth(), getApplicationContext());
        // Integer division floors the value; for example, "10958 days" gives 10958 / 365 = 30.
        Integer idade = Integer.valueOf(timeOfBeing.split("\\s+")[0]) / 365;

        calc.calculate();

        pessoa = new DataDosCartoes(matchUser.getName(),
            idade,
            String.valueOf(matchUser.getUserId()),
            matchUser.getDistance(),
            null,
            score,
            fotosAmigo,
            dizeres,
            matchUser.getPhrase(),
            calc,
            null,
            matchUser.getStature());

        // Both flags can be set, so both deferred actions can run in this callback.
        if (shouldOpenAfterEnd) {
          loader.dismiss();
          openMatchProfile();
        }
        if (shouldUnmatchAfterEnd) {
          loader.dismiss();
          showUnmatchConfirmation();
        }
      }
    });
  }

  private void configureView() {
    btnCheckPerfil = findViewById(R.id.btnCheckPerfil);

    mRecyclerView = findViewById(R.id.chatActivityRecyclerView);
    mLayoutManager = new LinearLayoutManager(this);
    // With a reversed layout, position 0 sits at the bottom next to the input box, so the newest
    // message shows there.
    mLayoutManager.setReverseLayout(true);
    mRecyclerView.setLayoutManager(mLayoutManager);

    mAdapter = new ChatMessageAdapter(messageList, getApplicationContext());
    mAdapter.setActivityCallback(this);
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.smoothScrollToPosition(0);

    userImage = findViewById(R.id.chatMessageImage);
    messageText = findViewById(R.id.chatActivityTextBox);
    sendMessageButton = findViewById(R.id.chatActivitySendButton);

    // Stays disabled until the text watcher sees at least one character.
    sendMessageButton.setEnabled(false);
    btnCheckPerfil.setOnClickListener(view -> showPopup(view));
    nameMath = findViewById(R.id.nameMath);
    nameMath.setText(matchUser.getName());
    PhotosAPI.loadProfilePictureWithPicasso(this, userImage, matchUser.getId());

    userImage.setOnClickListener(view -> openMatchProfile());

    nameMath.setOnClickListener(view ->openMatchProfile());

    messageText.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any non-empty text enables sending, including text that is only spaces.
        if (charSequence.length() > 0) {
          sendMessageButton.setEnabled(true);
        } else {
          sendMessageButton.setEnabled(false);
        }
      }
    });

    sendMessageButton.setOnClickListener(view -> {
        // When offline, nothing is saved or sent; the error is shown on the text box.
        if (UtilNetWork.checkNetworkConnection(this)) {
          messageText.setError(null);
          sendMessage();
        } else {
          messageText.setError(getString(R.string.no_network_error));
        }
      }
    );

    TextView returnTButton = findViewById(R.id.chatActivityReturnText);

    returnTButton.setOnClickListener(view -> onBackPressed());
  }

  private void sendMessage() {
    String textoMensagem = messageText.getText().toString();

    // The message is saved locally before the server call, so it appears at once whatever the send
    // result is.
    ChatMessage cm = new ChatMessage(appUser, matchUser, new Date(), textoMensagem, true);
    cm.save();
    messageText.setText("");
    messageList.add(0, cm);
    mAdapter.notifyItemInserted(0);
    mRecyclerView.scrollToPosition(0);
    // This path skips addNewMessage, so there is no chatId duplicate check for messages the user
    // sends.
    sendMessageToServer(cm);
  }

  private void openMatchProfile() {
    // The profile cannot be built yet; the photo callback opens it once pessoa is ready.
    if (pessoa == null) {
      loader.show();
      shouldOpenAfterEnd = true;
      return;
    }
    Intent intent = new Intent(ChatActivity.this, ProfileFullScreenActivity.class);
    // Final, transient and static fields are left out, and dates use the same format as the photo
    // parsing.
    Gson gson = new GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        .create();
    intent.putExtra("profile", gson.toJson(pessoa));
    startActivity(intent);

    // A custom enter animation is used, with no exit animation (0).
    overridePendingTransition(R.anim.activity_profile_anim_open, 0);
  }

  private void showUnmatchConfirmation() {
    if (pessoa == null) {
      loader.show();
      shouldUnmatchAfterEnd = true;
      return;
    }

    // The id is read before the dialog opens; doUnmatch looks the user up again by this string.
    String id = pessoa.getId();
    new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.unmatch)
        .setMessage(R.string.unmatch_confirmation)
        .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
            doUnmatch(id);
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }

  /**
   * Older pages go to the end of the list. The returned size tells the caller whether anything was
   * found; 0 means no older messages.
   */
  private int pullPageFromDatabase() {
    List<ChatMessage> newPage = ChatMessage.getConversationWithUser(appUser, matchUser, currentPage);

    messageList.addAll(newPage);

    currentPage++;
    return newPage.size();
  }

  private void getMessagesFromServer() {
    // The fetch starts 5000 ms after the last message the user sent; for example, a message sent
    // at 1,000,000 ms gives 1,005,000. With no sent message it starts at 0, which requests the
    // whole history.
    ChatMessage lastSentMessage = ChatMessage.getLastSentMessageWithUser(appUser, matchUser);
    Long lastSentMessageTimestamp = 0L;

    if (lastSentMessage == null) {
      lastSentMessageTimestamp = 0L;
    } else {
      lastSentMessageTimestamp = lastSentMessage.getTimestamp().getTime() + 5000L;
    }

    ChatService.INSTANCE.getMessages(matchUser.getUserId().toString(),
        lastSentMessageTimestamp,
        (messages, error) -> {
          // On error nothing is added. Each fetched message is stored only if it is not already
          // stored, and addNewMessage skips any already on screen.
          if (error == null) {
            for (ChatMessage message : messages) {
              message.saveIfNotExist();
              addNewMessage(message);
            }
          }
          // Returns Unit because the callback is a Kotlin function type.
          return Unit.INSTANCE;
        });
  }

  private void sendMessageToServer(final ChatMessage cm) {
    // The new-match flag is cleared before the send starts; the send callback does nothing with
    // its result.
    updateNewMatch();
    ChatService.INSTANCE.sendMessage(cm, (error) -> Unit.INSTANCE);
  }

  public void addNewMessage(final ChatMessage cm) {
    // A message already shown (fetched again, or both fetched and pushed) is not added twice.
    // getChatId must be non-null on cm.
    for (ChatMessage shown : messageList) {
      if (cm.getChatId().equals(shown.getChatId())) return;
    }
    messageList.add(0, cm);
    // Any message added here also clears the new-match flag.
    updateNewMatch();
    mAdapter.notifyItemInserted(0);
    mRecyclerView.scrollToPosition(0);
  }

  public void showPopup(View v) {
    PopupMenu popup = new PopupMenu(this, v);

    popup.getMenuInflater().inflate(R.menu.menu_chat, popup.getMenu());

    // Every branch returns true, so the click is consumed even for unknown item ids.
    popup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.see_profile:
          openMatchProfile();
          return true;
        case R.id.unmatch:
          showUnmatchConfirmation();
          return true;
        case R.id.report:
          reportUser();
          return true;
        default:
      }
      return true;
    });

    popup.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_chat, menu);
    return true;
  }

  @Override
  public int onRequestMoreData() {
    int itemCount = pullPageFromDatabase();
    // A full refresh is used because a whole page was appended at the end. The count goes back to
    // the adapter so it can stop asking once it gets 0.
    mAdapter.notifyDataSetChanged();
    return itemCount;
  }

  @Subscribe
  public void handleNewMessageReceived(ChatMessage cm) {
    Log.d("ChatActivity33", cm.toString());
    // Only messages from this chat's match are shown; bus messages from other users are ignored
    // here.
    if (cm.getFromUser().getUserId().equals(matchUser.getUserId())) {
      addNewMessage(cm);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((MatchStarsApplication) getApplication()).setActiveChatFbId(matchUser.getUserId());
    ((MatchStarsApplication) getApplication()).setBadgeCounter(0);
    // Runs on every resume, so messages that arrived while the screen was paused are fetched.
    getMessagesFromServer();
    Log.d("ChatActivity", "onResume");
  }

  @Override
  protected void onPause() {
    ((MatchStarsApplication) getApplication()).setActiveChatFbId(null);
    super.onPause();
    Log.d("ChatActivity", "onPause");
  }

  @Override
  protected void onDestroy() {
    ChatBus.getInstance().unregister(this);
    super.onDestroy();
  }

  private void doUnmatch(String matchId) {
    loader.show();
    // This local variable shadows the matchUser field and is found by pessoa's id.
    BaseUser matchUser = BaseUser.find(matchId);
    UnmatchNotificationHandler.Companion.cleanMatchUser(matchUser, appUser, () -> {
      loader.dismiss();
      // Only once cleanup has finished does the caller get RESULT_OK and the screen close.
      setResult(RESULT_OK, new Intent());
      finish();
      return Unit.INSTANCE;
    });
  }

  private void reportUser() {
    // Reads matchUser, so it works before the photo request has built pessoa. The only report
    // option sent is "block".
    new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(String.format("%s %s", getString(R.string.block_report), matchUser.getName()))
        .setPositiveButton("OK", (dialog, which) -> {
          dialog.dismiss();
          sendReport("block");
        })
        .setNegativeButton(getString(R.string.cancel), null)
        .show();
  }

  private void sendReport(String reportOption) {
    // Blocks the screen with an indeterminate dialog until the server replies.
    final ProgressDialog progress = new ProgressDialog(this);
    progress.setIndeterminate(true);
    progress.show();

    UserAPI.INSTANCE.blockUser(String.valueOf(matchUser.getUserId()), reportOption, (error) -> {
      progress.dismiss();
      if (error == null) {
        // On success, the local match row is deleted before leaving the screen.
        UserMatch.deleteMatch(UserMatch.findUniqueMatch(appUser.getUserId(), matchUser.getUserId()));
        onBackPressed();
      } else {
        new android.support.v7.app.AlertDialog.Builder(ChatActivity.this)
            .setTitle(getString(R.string.processing_error))
            .setPositiveButton("OK", null)
            .show();
      }

      return Unit.INSTANCE;
    });
  }

  private void updateNewMatch() {
    // The new-match flag is cleared once, on the first message sent or received, and then saved.
    // There may be no match row, as in onCreate.
    if (userMatch != null && userMatch.isNewMatch()) {
      userMatch.setNewMatch(false);
      userMatch.save();
    }
  }
}
