/*
 * Shows the teacher form and saves it when the host sends its result. onCreateView hands the
 * entity id to the view model, fills the fields from the teacher it loads, and listens for
 * "action_key". The listener checks the name, builds a Teacher from the form and saves it through
 * the view model, then closes the activity unless told not to.
 */
package zalbevik.android.gradehelper.teachers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.viewmodel.TeacherCommitViewModelFactory
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.TeacherCommitBinding
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.TeacherField
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.viewmodel.TeacherCommitFragmentViewModel
import java.util.UUID

/**
 * The teacher form (CommitActivity entity type 7): name, mail, phone and the flag of a new teacher,
 * or of the one with the "entity_id" given; saved on the host's "action_key".
 */
class TeacherCommitFragment : Fragment() {

    private val viewModel: TeacherCommitFragmentViewModel by viewModels {
        val app = requireActivity().application as MyApplication
        TeacherCommitViewModelFactory(app, app.plannerRepository, app.teacherRepository)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = TeacherCommitBinding.inflate(inflater, container, false)
        // Without an "entity_id" argument this passes null.
        viewModel.setTeacherId(arguments?.getString(CommitActivity.ENTITY_ID))
        // A null teacher leaves the fields as they are, so a new teacher's form starts blank.
        viewModel.teacher.observe(viewLifecycleOwner) { teacher ->
            if (teacher == null) return@observe
            binding.etName.setText(teacher.name)
            // Only the first mail and the first phone field are shown; on save, any further mail
            // or phone fields are dropped.
            binding.etMail.setText(teacher.fields?.firstOrNull { it.type == TeacherField.Type.MAIL }?.value)
            binding.etPhone.setText(teacher.fields?.firstOrNull { it.type == TeacherField.Type.PHONE }?.value)
            binding.switchFlag.isChecked = teacher.isFlagged
        }
        // Tied to the view's lifecycle, so a result sent after the view is gone reaches no
        // listener.
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", viewLifecycleOwner) { _, bundle ->
            val name = binding.etName.text.toString().trim()
            // A name that trims to nothing stops the save and marks the field.
            if (name.isEmpty()) {
                binding.etName.error = getString(R.string.error_fill_required_fields)
                return@setFragmentResultListener
            }
            val edited = viewModel.teacher.value
            // Mail and phone come from the form; other fields of an edited teacher are kept.
            val fields = listOf(
                TeacherField.Type.MAIL to binding.etMail.text.toString().trim(),
                TeacherField.Type.PHONE to binding.etPhone.text.toString().trim()
            ).filter { it.second.isNotEmpty() }.map { TeacherField(it.first, it.second) } +
                edited?.fields.orEmpty().filter { it.type == TeacherField.Type.OTHER }
            // Editing keeps the loaded id, and a new teacher gets a random UUID. For example, mail
            // "a@b", a blank phone and one kept OTHER field give two fields.
            val teacher = Teacher(edited?.id ?: UUID.randomUUID().toString(), null, name, binding.switchFlag.isChecked, fields)
            lifecycleScope.launch {
                // On failure the toast shows and the activity stays open; on success it closes
                // unless the bundle sets "close_activity" to false.
                if (!viewModel.saveTeacher(teacher)) {
                    Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
                } else if (bundle.getBoolean("close_activity", true)) {
                    activity?.finish()
                }
            }
        }
        return binding.root
    }
}
